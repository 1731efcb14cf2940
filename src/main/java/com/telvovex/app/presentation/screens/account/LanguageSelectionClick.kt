/*
 * Binds one language to a selection callback as a no-argument function, so each invocation reports
 * that same fixed language.
 */
package com.telvovex.app.presentation.screens.account

import com.telvovex.app.presentation.localization.AppLanguage

internal class LanguageSelectionClick(
    private val onSelected: (AppLanguage) -> Unit,
    private val language: AppLanguage
) : () -> Unit {
    override fun invoke() {
        onSelected(language)
    }
}
