/*
 * Translates a summary line by passing the captured body back through
 * UiTranslator.translateToEnglish and then prefixing "Summary: ", or returns null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern38 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^总结：(.+)$").matchEntire(text) ?: return null
        val content = match.groupValues[1]
        val translated = UiTranslator.translateToEnglish(content)
        return "Summary: $translated"
    }

}
