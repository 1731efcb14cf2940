/*
 * Holds the notification center's state in one StateFlow that the screen collects.
 * loadNotifications fetches the unread list from the backend, markAsRead confirms one notification
 * read on the backend before removing it locally, and clearError drops a shown message. Both
 * backend calls run in viewModelScope and write by copying the current state, so a failure only
 * sets error and leaves the list as it was.
 */
package com.telvovex.app.presentation.screens.notification

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.backend.BackendApiClient
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The notification center: the account's unread notifications, newest first. Marking one read
 * takes it off the list.
 */
@HiltViewModel
class NotificationViewModel @Inject constructor(
    private val backendApiClient: BackendApiClient
) : ViewModel() {

    /**
     * Every write goes through copy, so fields a call does not touch keep their values.
     */
    private val _uiState = MutableStateFlow(NotificationUiState())
    val uiState: StateFlow<NotificationUiState> = _uiState.asStateFlow()

    /** Loads the unread notifications, sorted with [sortedNotifications]. */
    fun loadNotifications() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            runCatching { sortedNotifications(backendApiClient.getUnreadNotifications()) }
                .onSuccess {
                    _uiState.value = _uiState.value.copy(isLoading = false, notifications = it, hasUnread = it.isNotEmpty())
                }
                .onFailure {
                    // The previous list is kept on failure; a null exception message falls back to
                    // a fixed text.
                    _uiState.value = _uiState.value.copy(isLoading = false, error = it.message ?: "加载失败")
                }
        }
    }

    /** Marks notification [id] read on the backend, then drops it from the unread list. */
    fun markAsRead(id: Long) {
        viewModelScope.launch {
            runCatching { backendApiClient.markNotificationRead(id) }
                .onSuccess {
                    // The item is removed only after the backend call succeeded, so a failed call
                    // leaves it showing; hasUnread turns false when the last one goes, e.g. one
                    // remaining becomes none.
                    val remaining = _uiState.value.notifications.filterNot { it.id == id }
                    _uiState.value = _uiState.value.copy(notifications = remaining, hasUnread = remaining.isNotEmpty())
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(error = it.message ?: "操作失败")
                }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
