/*
 * Turns a minutes duration into "N min", so 15 gives "15 min"; digits only, else null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern22 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^(\\d+)分钟$").matchEntire(input) ?: return null
        return "${match.groupValues[1]} min"
    }
}
