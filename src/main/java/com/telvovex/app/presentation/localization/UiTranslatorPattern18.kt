/*
 * Translates a success and failure tally, so counts 5 and 2 become "Succeeded: 5, failed: 2"; both
 * counts are required.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern18 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^成功: (\\d+), 失败: (\\d+)$").matchEntire(input) ?: return null
        return "Succeeded: ${match.groupValues[1]}, failed: ${match.groupValues[2]}"
    }
}
