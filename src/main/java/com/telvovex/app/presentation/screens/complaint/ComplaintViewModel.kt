/*
 * Holds the complaint screen's state in one StateFlow and drives listing, paging, submitting and
 * viewing complaints through three injected use cases. Each action copies the current
 * ComplaintUiState, runs its use case in viewModelScope inside runCatching, then writes back
 * either the result or an error message. The loading, submitting and detail flags also act as
 * guards, so a call made while its flag is set returns early. A successful submit closes the form,
 * sets submitSucceeded and reloads the list from page one.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.domain.model.ComplaintSubmission
import com.telvovex.app.domain.usecase.GetComplaintDetailUseCase
import com.telvovex.app.domain.usecase.GetMyComplaintsUseCase
import com.telvovex.app.domain.usecase.SubmitComplaintUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ComplaintViewModel @Inject constructor(
    private val submitComplaint: SubmitComplaintUseCase,
    private val getMyComplaints: GetMyComplaintsUseCase,
    private val getComplaintDetail: GetComplaintDetailUseCase
) : ViewModel() {

    /**
     * Every method replaces the whole value through copy, so fields not named in a copy keep their
     * previous values.
     */
    private val _uiState = MutableStateFlow(ComplaintUiState())
    val uiState: StateFlow<ComplaintUiState> = _uiState.asStateFlow()

    fun loadComplaints(page: Int = 1) {
        val state = _uiState.value
        // A call made while a list request is marked in flight is dropped, not queued.
        if (state.isLoading || state.isLoadingMore) return
        viewModelScope.launch {
            // Page 1 sets isLoading and any later page sets only isLoadingMore, so the current
            // reports stay in state while more are fetched.
            _uiState.value = _uiState.value.copy(
                isLoading = page == 1,
                isLoadingMore = page != 1,
                errorMessage = null
            )
            // A blank or missing exception message falls back to a fixed text, here and in the
            // other failure branches.
            runCatching {
                getMyComplaints(page, PAGE_SIZE)
            }.onSuccess { data ->
                _uiState.value = _uiState.value.copy(
                    // Later pages are appended, skipping reports already in the list
                    reports = if (page == 1) data.items else {
                        (_uiState.value.reports + data.items).distinctBy { it.id }
                    },
                    currentPage = data.page,
                    totalPages = data.totalPages,
                    isLoading = false,
                    isLoadingMore = false
                )
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isLoadingMore = false,
                    errorMessage = error.message?.takeIf { it.isNotBlank() } ?: "加载投诉记录失败"
                )
            }
        }
    }

    fun loadNextPage() {
        val state = _uiState.value
        // For example, currentPage 2 with totalPages 3 requests page 3, but 3 of 3 does nothing.
        if (state.currentPage < state.totalPages && !state.isLoading && !state.isLoadingMore) {
            loadComplaints(state.currentPage + 1)
        }
    }

    fun openSubmitForm() {
        _uiState.value = _uiState.value.copy(
            errorMessage = null,
            isSubmitFormVisible = true,
            submitSucceeded = false
        )
    }

    fun closeSubmitForm() {
        // The form stays open while a submit is running, so the outcome of that submit arrives
        // with the form still shown.
        if (!_uiState.value.isSubmitting) {
            _uiState.value = _uiState.value.copy(
                isSubmitFormVisible = false
            )
        }
    }

    fun submit(submission: ComplaintSubmission) {
        if (_uiState.value.isSubmitting) return
        // Optional fields are trimmed and become null when blank, while title and description are
        // only trimmed. This normalized copy is both validated and sent.
        val normalized = submission.copy(
            complainantName = submission.complainantName.normalizedOptional(),
            complainantContact = submission.complainantContact.normalizedOptional(),
            subjectAccount = submission.subjectAccount.normalizedOptional(),
            title = submission.title.trim(),
            description = submission.description.trim(),
            evidenceDescription = submission.evidenceDescription.normalizedOptional()
        )
        // Validation fails before any coroutine starts, so isSubmitting is untouched and only
        // errorMessage changes.
        if (normalized.title.isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "请输入投诉标题")
            return
        }
        if (normalized.description.isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "请输入投诉内容")
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isSubmitting = true,
                errorMessage = null
            )
            runCatching {
                submitComplaint(normalized)
            }.onSuccess {
                // submitSucceeded stays true until clearSubmitSuccess or openSubmitForm resets it.
                _uiState.value = _uiState.value.copy(
                    isSubmitting = false,
                    isSubmitFormVisible = false,
                    submitSucceeded = true
                )
                // This reloads page 1 and replaces the list, but it is skipped if a list load is
                // already marked in flight.
                loadComplaints()
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isSubmitting = false,
                    errorMessage = error.message?.takeIf { it.isNotBlank() } ?: "提交投诉失败"
                )
            }
        }
    }

    fun loadDetail(id: Long) {
        if (_uiState.value.isDetailLoading) return
        viewModelScope.launch {
            // selectedReport is cleared first, so a failed load leaves no detail from an earlier
            // id on screen.
            _uiState.value = _uiState.value.copy(
                selectedReport = null,
                isDetailLoading = true,
                errorMessage = null
            )
            runCatching {
                getComplaintDetail(id)
            }.onSuccess { report ->
                _uiState.value = _uiState.value.copy(
                    isDetailLoading = false,
                    selectedReport = report
                )
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isDetailLoading = false,
                    errorMessage = error.message?.takeIf { it.isNotBlank() } ?: "加载投诉详情失败"
                )
            }
        }
    }

    fun closeDetail() {
        _uiState.value = _uiState.value.copy(
            selectedReport = null
        )
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    fun clearSubmitSuccess() {
        _uiState.value = _uiState.value.copy(submitSucceeded = false)
    }

    /**
     * For example, " abc " becomes "abc", while "   " and null both become null.
     */
    private fun String?.normalizedOptional(): String? = this?.trim()?.takeIf { it.isNotBlank() }

    private companion object {
        /**
         * This is the number of complaints requested per page in each list call.
         */
        const val PAGE_SIZE = 20
    }
}
