/*
 * Rewrites a Chinese model label as "Model: " with the value copied verbatim, null otherwise.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern34 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^型号: (.+)$").matchEntire(text) ?: return null
        val value = match.groupValues[1]
        return "Model: $value"
    }

}
