/*
 * Marks a key for deletion by storing its id in shared state, which DeleteKeyConfirmAction later
 * reads and clears.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState
import com.telvovex.app.data.backend.McpKey

internal class DeleteMcpKeyAction(
    private val key: McpKey,
    private val deleteKeyId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        deleteKeyId.value = key.id
    }
}
