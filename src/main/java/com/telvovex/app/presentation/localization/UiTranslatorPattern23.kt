/*
 * Turns a day count into "N day(s)", so 30 gives "30 day(s)"; non-digit input returns null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern23 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^(\\d+)天$").matchEntire(input) ?: return null
        return "${match.groupValues[1]} day(s)"
    }
}
