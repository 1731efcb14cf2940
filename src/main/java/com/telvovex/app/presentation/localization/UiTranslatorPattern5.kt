/*
 * Translates summary-generation progress; only a literal 40 denominator matches, so "(3/40)"
 * becomes "Generating summary... (3/40)", and any other denominator gives null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern5 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^正在生成总结\\.\\.\\. \\((\\d+)/40\\)$").matchEntire(text) ?: return null
        val count = match.groupValues[1]
        return "Generating summary... ($count/40)"
    }

}
