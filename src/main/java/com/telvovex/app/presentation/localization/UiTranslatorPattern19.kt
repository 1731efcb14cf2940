/*
 * Turns a hotword count label into "N hotword(s)"; the digits must directly precede the Chinese
 * text with no space.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern19 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^(\\d+)个热词$").matchEntire(input) ?: return null
        return "${match.groupValues[1]} hotword(s)"
    }
}
