/*
 * Passes the bound option's code to onLanguageChange and then sets showLanguageDialog to false, so
 * one row tap both records the language and closes the dialog.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState
import com.telvovex.app.data.repository.LanguageOption

internal class LanguageOptionPickRowAction(
    private val onLanguageChange: Function1<String, Unit>,
    private val option: LanguageOption,
    private val showLanguageDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        onLanguageChange.invoke(option.code)
        showLanguageDialog.value = false
    }
}
