/*
 * Dismisses the pending key deletion by clearing the stored id, without deleting anything.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

internal class ClearDeleteKeyIdAction(
    private val deleteKeyId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        deleteKeyId.value = null
    }
}
