/*
 * Supplies the top bar's refresh icon button, which calls the view model's loadTasks on each tap.
 */
package com.telvovex.app.presentation.screens.task

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Refresh-button action for the screen's [androidx.compose.material3.TopAppBar].
 */
internal class TopBarRefreshAction(
    private val viewModel: TranscribeTaskListViewModel
) {
    /**
     * Declared as a RowScope extension, so it can only be invoked inside a row scope such as a top
     * bar's actions slot.
     */
    @Composable
    operator fun RowScope.invoke() {
        IconButton(onClick = { viewModel.loadTasks() }) {
            Icon(imageVector = Icons.Default.Refresh, contentDescription = "刷新")
        }
    }
}
