/*
 * Turns the detected-recordings message into "N recording(s) found", so 7 gives "7 recording(s)
 * found"; null otherwise.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern16 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^检测到 (\\d+) 个录音文件$").matchEntire(input) ?: return null
        return "${match.groupValues[1]} recording(s) found"
    }
}
