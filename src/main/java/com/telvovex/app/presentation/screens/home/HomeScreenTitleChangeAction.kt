/*
 * Writes each new title straight into the shared draft state, replacing the previous value.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.runtime.MutableState

internal class HomeScreenTitleChangeAction(
    private val editingTitleState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(title: String) {
        editingTitleState.value = title
    }
}
