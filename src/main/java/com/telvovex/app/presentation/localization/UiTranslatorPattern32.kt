/*
 * Turns a Chinese update-failure message into "Update failed: " followed by the untranslated
 * reason, else null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern32 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^升级失败: (.+)$").matchEntire(text) ?: return null
        val value = match.groupValues[1]
        return "Update failed: $value"
    }

}
