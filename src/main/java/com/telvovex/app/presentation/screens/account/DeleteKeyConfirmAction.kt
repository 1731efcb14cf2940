/*
 * Confirms a pending key deletion by passing the stored id to the view model.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

internal class DeleteKeyConfirmAction(
    private val deleteKeyId: MutableState<Long?>,
    private val viewModel: AccountViewModel
) : () -> Unit {
    override fun invoke() {
        deleteKeyId.value?.let(viewModel::deleteMcpKey)
        // The id is cleared even when it was null, so no id stays pending afterwards.
        deleteKeyId.value = null
    }
}
