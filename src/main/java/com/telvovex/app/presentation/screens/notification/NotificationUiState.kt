/*
 * Snapshot of the notification screen's state, replaced as a whole by copying, since every field
 * is a val.
 */
package com.telvovex.app.presentation.screens.notification

import com.telvovex.app.data.backend.BackendNotification

data class NotificationUiState(
    val notifications: List<BackendNotification> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val hasUnread: Boolean = false
)
