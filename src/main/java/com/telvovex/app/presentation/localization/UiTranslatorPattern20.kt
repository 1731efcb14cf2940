/*
 * Translates the hotwords-added notice with its full-width parenthetical hint, so 3 gives "3
 * hotword(s) added. Tap to select and delete."
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern20 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^已添加 (\\d+) 个热词（点击选中后可删除）$").matchEntire(input) ?: return null
        return "${match.groupValues[1]} hotword(s) added. Tap to select and delete."
    }
}
