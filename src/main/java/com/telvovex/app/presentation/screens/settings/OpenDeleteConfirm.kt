/*
 * Shows the delete confirmation by setting the shared showDeleteConfirm flag to true; nothing is
 * deleted here.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.runtime.MutableState

class OpenDeleteConfirm(private val showDeleteConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowDeleteConfirm(showDeleteConfirm, true)
    }
}
