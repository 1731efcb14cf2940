/*
 * Translates the sync counter, so counts 4 and 9 give "Syncing 4/9"; returns null unless the
 * entire input matches.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern15 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^正在同步 (\\d+)/(\\d+)$").matchEntire(input) ?: return null
        return "Syncing ${match.groupValues[1]}/${match.groupValues[2]}"
    }
}
