/*
 * Applies a picked model: reports the option's code through onModelChange, then hides the dialog
 * by setting showModelDialog to false.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState
import com.telvovex.app.data.repository.ModelOption

internal class ModelOptionPickAction(
    private val onModelChange: Function1<String, Unit>,
    private val option: ModelOption,
    private val showModelDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        onModelChange.invoke(option.code)
        showModelDialog.value = false
    }
}
