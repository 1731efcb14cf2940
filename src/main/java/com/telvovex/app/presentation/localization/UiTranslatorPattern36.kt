/*
 * Translates a bare hotword count, so 12 gives "12 hotword(s)"; any extra prefix makes the match
 * fail and return null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern36 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^(\\d+) 个热词$").matchEntire(text) ?: return null
        val count = match.groupValues[1]
        return "$count hotword(s)"
    }

}
