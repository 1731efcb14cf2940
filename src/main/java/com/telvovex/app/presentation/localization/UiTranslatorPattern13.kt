/*
 * Translates a download progress label such as "(2/5)" into "Downloading (2/5)"; both counts must
 * be digits, else null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern13 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^正在下载 \\((\\d+)/(\\d+)\\)$").matchEntire(input) ?: return null
        return "Downloading (${match.groupValues[1]}/${match.groupValues[2]})"
    }
}
