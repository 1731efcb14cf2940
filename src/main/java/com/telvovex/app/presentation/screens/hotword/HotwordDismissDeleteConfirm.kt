package com.telvovex.app.presentation.screens.hotword

import androidx.compose.runtime.MutableState

internal class HotwordDismissDeleteConfirm(
    private val showDeleteConfirm: MutableState<Boolean>,
) : Function0<Unit> {
    /** Closes the delete confirmation dialog without deleting. */
    override fun invoke() {
        // Only hides the dialog, and onDelete is never called from here.
        showDeleteConfirm.value = false
    }
}
