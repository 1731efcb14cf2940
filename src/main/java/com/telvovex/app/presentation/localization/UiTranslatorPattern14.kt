/*
 * Translates device-file deletion progress, so counts 3 and 10 become "Deleting device files
 * (3/10)"; a non-digit count returns null.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern14 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^正在删除设备文件 \\((\\d+)/(\\d+)\\)$").matchEntire(input) ?: return null
        return "Deleting device files (${match.groupValues[1]}/${match.groupValues[2]})"
    }
}
