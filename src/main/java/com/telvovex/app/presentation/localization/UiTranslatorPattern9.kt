/*
 * Translates the new-recordings notice, copying the count digits into "N new recording(s) found.
 * Tap to download.", or returns null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern9 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^发现 (\\d+) 个新录音，点击下载$").matchEntire(text) ?: return null
        val count = match.groupValues[1]
        return "$count new recording(s) found. Tap to download."
    }

}
