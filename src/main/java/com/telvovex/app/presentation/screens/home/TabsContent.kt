/*
 * Draws three tabs, ALL, RECENT and TRANSCRIBED, and marks as selected the one that matches the
 * shared UI state's selected tab. Each recomposition builds fresh action objects that tell the
 * view model which tab to select. The tab labels come from the shared slot lambdas.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class TabsContent(
    private val uiState: State<HomeUiState>,
    private val viewModel: HomeViewModel
) {
    @Composable
    operator fun invoke() {
        Tab(
            selected = uiState.value.selectedTab == RecordingTab.ALL,
            onClick = SelectAllTabAction(viewModel),
            text = HomeScreenSlots.lambda_2
        )
        Tab(
            selected = uiState.value.selectedTab == RecordingTab.RECENT,
            onClick = SelectRecentTabAction(viewModel),
            text = HomeScreenSlots.lambda_3
        )
        Tab(
            selected = uiState.value.selectedTab == RecordingTab.TRANSCRIBED,
            onClick = SelectTranscribedTabAction(viewModel),
            text = HomeScreenSlots.lambda_4
        )
    }
}
