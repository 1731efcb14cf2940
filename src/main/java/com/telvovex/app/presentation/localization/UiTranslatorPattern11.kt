/*
 * Matches the connecting message ending in three literal dots and returns "Connecting to X..."
 * with the target kept verbatim.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern11 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^正在连接 (.+)\\.\\.\\.$").matchEntire(input) ?: return null
        return "Connecting to ${match.groupValues[1]}..."
    }
}
