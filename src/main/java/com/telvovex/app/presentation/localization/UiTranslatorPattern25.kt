/*
 * Translates the estimated-wait message, so 12 gives "About 12 seconds remaining..."; input must
 * end with three literal dots.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern25 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^预计等待 (\\d+) 秒\\.\\.\\.$").matchEntire(input) ?: return null
        return "About ${match.groupValues[1]} seconds remaining..."
    }
}
