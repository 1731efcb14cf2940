/*
 * Translates the network-wait line, capturing both numbers as text so "(4/30)" stays "(4/30)"; a
 * non-digit part in either position gives null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern7 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^等待网络恢复\\.\\.\\. \\((\\d+)/(\\d+)\\)$").matchEntire(text) ?: return null
        val seconds = match.groupValues[1]
        val total = match.groupValues[2]
        return "Waiting for network... ($seconds/$total)"
    }

}
