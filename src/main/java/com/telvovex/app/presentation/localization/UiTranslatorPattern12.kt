/*
 * Translates the Wi-Fi connecting message, copying the network name untranslated after "Wi-Fi: ";
 * non-matching input yields null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern12 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^正在连接 WiFi: (.+)$").matchEntire(input) ?: return null
        return "Connecting to Wi-Fi: ${match.groupValues[1]}"
    }
}
