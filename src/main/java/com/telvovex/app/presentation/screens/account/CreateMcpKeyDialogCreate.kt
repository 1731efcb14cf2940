/*
 * Builds the create action for the key dialog: check the name, send it to onCreate, then dismiss
 * the dialog.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

import kotlin.text.isBlank
import kotlin.text.trim

internal class CreateMcpKeyDialogCreate(
    private val onCreate: (String, Int?) -> Unit,
    private val onDismiss: () -> Unit,
    private val nameDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A blank name, such as "   ", returns early, so nothing is created and the dialog stays
        // open.
        if (nameDelegate.value.isBlank()) return
        // The name is trimmed, so "  dev " is sent as "dev", and the Int? argument is always null
        // here.
        onCreate(
            nameDelegate.value.trim(),
            null
        )
        onDismiss()
    }
}
