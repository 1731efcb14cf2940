/*
 * Sets the shared create-key dialog flag to true and never resets it.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

internal class ShowCreateKeyDialogAction(
    private val showCreateKeyDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCreateKeyDialog.value = true
    }
}
