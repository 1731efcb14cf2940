/*
 * Cancels title editing by only clearing the shared dialog-visibility flag, so no title is saved.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState

/** 标题编辑取消动作。 */
internal class DismissTitleDialogAction(
    private val showTitleEditDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showTitleEditDialog.value = false
    }
}
