/*
 * Translates the hotspot-connected message, keeping the hotspot name unchanged inside double
 * quotes in the English result.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern27 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^已成功连接热点 \\\"(.+)\\\"$").matchEntire(input) ?: return null
        return "Connected to hotspot \"${match.groupValues[1]}\""
    }
}
