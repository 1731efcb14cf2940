/*
 * Maps the connected-status line to "Connected · X", keeping the text after the dot unchanged;
 * null if no match.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern10 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^已连接 · (.+)$").matchEntire(input) ?: return null
        return "Connected · ${match.groupValues[1]}"
    }
}
