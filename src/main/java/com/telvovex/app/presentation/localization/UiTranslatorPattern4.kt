/*
 * Translates the recording-upload progress message and copies the percent digits, so 45 yields
 * "Securely uploading recording... 45%".
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern4 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^正在安全上传录音\\.\\.\\. (\\d+)%$").matchEntire(text) ?: return null
        val percent = match.groupValues[1]
        return "Securely uploading recording... $percent%"
    }

}
