/*
 * Translates the summary-waiting progress line; the denominator must be exactly 40, otherwise
 * matchEntire fails and null is returned.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern6 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^等待生成总结\\.\\.\\. \\((\\d+)/40\\)$").matchEntire(text) ?: return null
        val count = match.groupValues[1]
        return "Waiting for summary... ($count/40)"
    }

}
