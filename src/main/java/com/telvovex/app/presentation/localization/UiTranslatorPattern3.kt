/*
 * Rewrites a Chinese secure-upload progress line into English, copying the percent digits
 * unchanged, or returns null without a full-string match.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern3 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^正在安全上传\\.\\.\\. (\\d+)%$").matchEntire(text) ?: return null
        val percent = match.groupValues[1]
        return "Uploading securely... $percent%"
    }

}
