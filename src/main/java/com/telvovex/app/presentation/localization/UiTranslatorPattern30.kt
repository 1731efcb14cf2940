/*
 * Maps a Chinese account label to "Account: " plus the captured value, or returns null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern30 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^账号: (.+)$").matchEntire(text) ?: return null
        val value = match.groupValues[1]
        return "Account: $value"
    }

}
