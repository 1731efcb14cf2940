/*
 * Stores each new draft title in the shared editingTitle state, without validating or saving it.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState

/** 标题编辑草稿更新回调。 */
internal class EditingTitleSetter(
    private val editingTitle: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        editingTitle.value = value
    }
}
