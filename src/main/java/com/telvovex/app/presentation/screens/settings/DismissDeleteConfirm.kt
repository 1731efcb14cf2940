/*
 * Hides the delete confirmation by setting the shared showDeleteConfirm flag to false, without
 * deleting anything.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.runtime.MutableState

class DismissDeleteConfirm(private val showDeleteConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowDeleteConfirm(showDeleteConfirm, false)
    }
}
