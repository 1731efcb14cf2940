/*
 * Turns "N. label：value" into "N. label: value", passing both text parts through
 * UiTranslator.translateToEnglish; returns null unless the whole input matches.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern1 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^(\\d+)\\. (.+)：(.+)$").matchEntire(input) ?: return null
        return "${match.groupValues[1]}. ${UiTranslator.translateToEnglish(match.groupValues[2])}: ${UiTranslator.translateToEnglish(match.groupValues[3])}"
    }
}
