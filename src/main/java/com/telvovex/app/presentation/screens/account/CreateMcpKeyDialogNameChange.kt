/*
 * String callback that writes each key-name edit into a MutableState, replacing the previous
 * value.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

internal class CreateMcpKeyDialogNameChange(
    private val nameDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        nameDelegate.value = it
    }
}
