/*
 * Captures one language with its selection callback; calling this zero-argument function forwards
 * the stored language to the callback every time.
 */
package com.telvovex.app.presentation.screens.account

import com.telvovex.app.presentation.localization.AppLanguage

internal class LanguageSelectionRadioClick(
    private val onSelected: (AppLanguage) -> Unit,
    private val language: AppLanguage
) : () -> Unit {
    override fun invoke() {
        onSelected(language)
    }
}
