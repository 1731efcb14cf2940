/*
 * Converts a parsed-hotword count message to English, so a count of 3 gives "3 hotword(s) parsed",
 * else null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern35 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^已解析 (\\d+) 个热词$").matchEntire(text) ?: return null
        val count = match.groupValues[1]
        return "$count hotword(s) parsed"
    }

}
