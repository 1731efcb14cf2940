/*
 * Turns a push-tap request into a navigation target that observers read from a state flow. handle
 * runs in the view model's scope: it syncs the transcribe task and publishes one of three targets,
 * a recording detail, the task list, or an error. clearTarget resets the target to null.
 */
package com.telvovex.app.push

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.domain.repository.ITranscriptionRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Converts push taps into an app route, syncing the transcribe task and marking the backend notification read.
 */
@HiltViewModel
class PushNavigationViewModel @Inject constructor(
    private val backendApiClient: BackendApiClient,
    private val transcriptionRepository: ITranscriptionRepository
) : ViewModel() {
    private val _target = MutableStateFlow<PushNavigationTarget?>(null)
    val target: StateFlow<PushNavigationTarget?> = _target.asStateFlow()

    fun handle(request: PushNavigationRequest) {
        viewModelScope.launch {
            // With no current session nothing is published, and the target keeps its previous
            // value.
            if (backendApiClient.currentSession() == null) return@launch
            // On success, the notification is marked read when an id was given, and a failure
            // there is swallowed. The target is then RecordingDetail for a non-null recording id,
            // or TranscribeTaskList otherwise.
            runCatching { transcriptionRepository.syncBackendTranscribeTask(request.taskId) }.fold(
                onSuccess = { recordingId ->
                    request.notificationId?.let { notificationId ->
                        runCatching { backendApiClient.markNotificationRead(notificationId) }
                    }
                    _target.value = recordingId?.let(PushNavigationTarget::RecordingDetail)
                        ?: PushNavigationTarget.TranscribeTaskList
                },
                onFailure = {
                    _target.value = PushNavigationTarget.Error("同步转写结果失败，请稍后重试")
                }
            )
        }
    }

    /**
     * A target stays set until this is called; a later handle overwrites it.
     */
    fun clearTarget() {
        _target.value = null
    }
}
