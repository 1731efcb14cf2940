package com.telvovex.app.presentation.localization

/**
 * The UI language the user picks in account settings. The source strings are Chinese, so only
 * ENGLISH (or SYSTEM on an English system) makes UiTranslator translate.
 */
enum class AppLanguage {
    SYSTEM,
    SIMPLIFIED_CHINESE,
    ENGLISH,
}
