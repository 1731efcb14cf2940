/*
 * Runs the delete callback first and then hides the delete confirmation by clearing the shared
 * showDeleteConfirm flag.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.runtime.MutableState

class ConfirmDelete(
    private val onDelete: () -> Unit,
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onDelete()
        setShowDeleteConfirm(showDeleteConfirm, false)
    }
}
