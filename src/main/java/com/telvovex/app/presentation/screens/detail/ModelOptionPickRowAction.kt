/*
 * Passes the bound option's code to onModelChange and then sets showModelDialog to false, so one
 * row tap both records the model and closes the dialog.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState
import com.telvovex.app.data.repository.ModelOption

internal class ModelOptionPickRowAction(
    private val onModelChange: Function1<String, Unit>,
    private val option: ModelOption,
    private val showModelDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        onModelChange.invoke(option.code)
        showModelDialog.value = false
    }
}
