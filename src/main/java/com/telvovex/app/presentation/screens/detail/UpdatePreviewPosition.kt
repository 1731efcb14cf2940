/*
 * Writes each Int it receives into the preview position state, replacing the previous value.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState

internal class UpdatePreviewPosition(
    private val currentPreviewPosition: MutableState<Int>
) : (Int) -> Unit {

    override fun invoke(it: Int) {
        currentPreviewPosition.value = it
    }
}
