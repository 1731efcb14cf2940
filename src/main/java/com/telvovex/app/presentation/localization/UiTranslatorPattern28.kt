/*
 * Translates an address label to "Address: X", leaving the value after the colon and space
 * untouched.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern28 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^地址: (.+)$").matchEntire(input) ?: return null
        return "Address: ${match.groupValues[1]}"
    }
}
