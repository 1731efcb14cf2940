/*
 * Translates an expiry label to "Expires: X", keeping whatever follows the colon and space
 * unchanged.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern24 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^过期: (.+)$").matchEntire(input) ?: return null
        return "Expires: ${match.groupValues[1]}"
    }
}
