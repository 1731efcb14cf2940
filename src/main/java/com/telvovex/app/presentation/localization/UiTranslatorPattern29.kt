/*
 * Translates a port label to "Port: X"; the value is copied as-is and need not be numeric.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern29 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^端口: (.+)$").matchEntire(input) ?: return null
        return "Port: ${match.groupValues[1]}"
    }
}
