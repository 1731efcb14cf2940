/*
 * Translates a discovered-device count into the digits plus "device(s) found", returning null when
 * the whole line does not match.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern8 : (String) -> String? {
    override fun invoke(text: String): String? {
        val match = Regex("^已发现 (\\d+) 台设备$").matchEntire(text) ?: return null
        val count = match.groupValues[1]
        return "$count device(s) found"
    }

}
