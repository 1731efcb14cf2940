/*
 * Click action that sets the shared selectedTab state to TRANSCRIPTION, so composables reading
 * that state recompose.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState

/**
 * 选中转录 Tab 的 Action。
 */
internal class SelectTranscriptionTab(
    private val selectedTab: MutableState<DetailTab>
) : () -> Unit {
    override fun invoke() {
        selectedTab.value = DetailTab.TRANSCRIPTION
    }
}
