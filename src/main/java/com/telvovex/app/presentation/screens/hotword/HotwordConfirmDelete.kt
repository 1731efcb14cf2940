package com.telvovex.app.presentation.screens.hotword

import androidx.compose.runtime.MutableState

internal class HotwordConfirmDelete(
    private val onDelete: () -> Unit,
    private val showDeleteConfirm: MutableState<Boolean>,
) : Function0<Unit> {
    /** Invokes the delete action and closes the confirmation dialog. */
    override fun invoke() {
        onDelete()
        // Closed after the delete call, so if onDelete throws, the dialog stays open.
        showDeleteConfirm.value = false
    }
}
