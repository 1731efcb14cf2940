package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern17 : (String) -> String? {
    override fun invoke(input: String): String? {
        // The failure clause needs the fullwidth comma: "成功 3 个，失败 1 个" gives "3 succeeded, 1
        // failed".
        val match = Regex("^成功 (\\d+) 个(?:，失败 (\\d+) 个)?$").matchEntire(input) ?: return null
        return buildString {
            append("${match.groupValues[1]} succeeded")
            // The failure count group is optional and yields an empty value when absent
            if (match.groupValues[2].isNotBlank()) {
                append(", ${match.groupValues[2]} failed")
            }
        }
    }
}
