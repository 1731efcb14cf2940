/*
 * Renders a Chinese minute count as digits plus "min", so 5 becomes "5 min", else null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern37 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^(\\d+) 分钟$").matchEntire(text) ?: return null
        val count = match.groupValues[1]
        return "$count min"
    }

}
