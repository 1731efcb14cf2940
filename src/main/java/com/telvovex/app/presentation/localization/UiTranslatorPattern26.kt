/*
 * Translates the new-version prompt, copying the captured version text verbatim into "Version X is
 * available. Update now."
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern26 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^发现新版本 (.+)，立即升级$").matchEntire(input) ?: return null
        return "Version ${match.groupValues[1]} is available. Update now."
    }
}
