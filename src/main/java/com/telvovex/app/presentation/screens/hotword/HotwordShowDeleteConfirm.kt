/*
 * Sets a shared dialog-visibility flag to true when invoked, which opens the delete confirmation.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.runtime.MutableState

internal class HotwordShowDeleteConfirm(
    private val showDeleteConfirm: MutableState<Boolean>,
) : Function0<Unit> {
    /** Opens the delete confirmation dialog. */
    override fun invoke() {
        showDeleteConfirm.value = true
    }
}
