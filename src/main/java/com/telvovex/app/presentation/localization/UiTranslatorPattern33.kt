/*
 * Rewrites a Chinese stage label as "Stage: " plus the captured text, or returns null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern33 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^阶段: (.+)$").matchEntire(text) ?: return null
        val value = match.groupValues[1]
        return "Stage: $value"
    }

}
