/*
 * Click action that sets the shared selectedTab state to SUMMARY, so composables reading it
 * recompose.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState

/**
 * 选中摘要 Tab 的 Action。
 */
internal class SelectSummaryTab(
    private val selectedTab: MutableState<DetailTab>
) : () -> Unit {
    override fun invoke() {
        selectedTab.value = DetailTab.SUMMARY
    }
}
