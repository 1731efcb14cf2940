/*
 * Translates a current-speaker label into English, copying the speaker text unchanged;
 * non-matching text yields null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern31 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^当前发言者: (.+)$").matchEntire(text) ?: return null
        val value = match.groupValues[1]
        return "Current speaker: $value"
    }

}
