/*
 * Shows NotificationViewModel's notifications as a list of cards under a top bar with a back
 * button. Loading starts once when the screen enters composition, not on every resume as on the
 * hotword screen. Errors go to a snackbar as the raw string, with no translation call, and are
 * then cleared. Tapping a card passes its id to markAsRead. The body shows a spinner, an empty
 * hint or the list.
 */
package com.telvovex.app.presentation.screens.notification

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.telvovex.app.data.backend.BackendNotification
import com.telvovex.app.presentation.localization.AppText

/**
 * The notification center: unread notifications, newest first, each with its time. Tapping one
 * marks it read.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationScreen(
    onBackClick: () -> Unit,
    viewModel: NotificationViewModel = hiltViewModel()
) {
    // The by delegate lets the code read uiState fields directly; each read still subscribes this
    // composable to the flow.
    val uiState by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // The Unit key means the load runs when the screen enters composition, never on recomposition.
    LaunchedEffect(Unit) { viewModel.loadNotifications() }
    // The snackbar suspends until it is gone, and only then does clearError run. The change to
    // null relaunches this effect, which then does nothing.
    LaunchedEffect(uiState.error) {
        uiState.error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = notificationScreenLambda1,
                navigationIcon = { IconButton(onClick = onBackClick, content = notificationScreenLambda2) }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            when {
                // The spinner shows only with an empty list, so a reload keeps existing cards
                // visible.
                uiState.isLoading && uiState.notifications.isEmpty() ->
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                uiState.notifications.isEmpty() ->
                    AppText("暂无通知", modifier = Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.onSurfaceVariant)
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keying rows by id keeps each row's identity when the list changes.
                    // LazyColumn throws if two items share a key, so ids must be unique.
                    items(uiState.notifications, key = { it.id }) { notification ->
                        NotificationItem(notification, onClick = { viewModel.markAsRead(notification.id) })
                    }
                }
            }
        }
    }
}

/**
 * Draws one notification card. A null title becomes empty text, and a null or blank content adds
 * no line.
 */
@Composable
private fun NotificationItem(notification: BackendNotification, onClick: () -> Unit) {
    // The Card's onClick makes the whole card the tap target.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The title uses AppText's default translation, while the content and time below pass
            // translate = false.
            AppText(notification.title.orEmpty(), style = MaterialTheme.typography.titleMedium)
            notification.content?.takeIf { it.isNotBlank() }?.let {
                AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, translate = false)
            }
            // createTime is turned into display text by formatNotificationTime.
            AppText(
                formatNotificationTime(notification.createTime),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
                translate = false
            )
        }
    }
}
