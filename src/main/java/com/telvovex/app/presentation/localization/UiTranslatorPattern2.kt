package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern2 : (String) -> String? {
    override fun invoke(input: String): String? {
        // The lazy label splits at the first colon. So "A: B: C" gives label "A" and value "B: C".
        val match = Regex("^(.+?)(?:: |：)(.+)$").matchEntire(input) ?: return null
        // Only applies when the label before the colon has an exact translation
        val prefix = UiTranslator.exact[match.groupValues[1]] ?: return null
        val suffix = UiTranslator.translateToEnglish(match.groupValues[2])
        return "$prefix: $suffix"
    }
}
