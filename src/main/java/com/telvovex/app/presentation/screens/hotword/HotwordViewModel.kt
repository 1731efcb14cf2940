/*
 * Drives a hotword-table screen by calling the backend client to list, fetch, save, mark as
 * default and delete tables, and publishing each outcome in one immutable state object. Every
 * action launches in viewModelScope, copies the current state to mark loading, and then copies it
 * again with the result or the exception's message. Saving runs local validation before any
 * network call. A successful save, set-default or delete triggers loadTables, so the list in
 * uiState is refreshed without a separate call.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendCreateHotwordTableRequest
import com.telvovex.app.data.backend.BackendHotWord
import com.telvovex.app.data.backend.BackendHotwordTable
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds all screen state in one StateFlow. Each action sets isLoading and clears error
 * before its request runs. The success flags stay set until clearSuccess is called.
 */
@HiltViewModel
class HotwordViewModel @Inject constructor(
    private val backendApiClient: BackendApiClient
) : ViewModel() {

    private val _uiState = MutableStateFlow(HotwordUiState())
    /**
     * This is a read-only view for observers, and all writes go through _uiState inside this
     * class.
     */
    val uiState: StateFlow<HotwordUiState> = _uiState.asStateFlow()

    fun loadTables() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            // Only the first page of size 100 is requested, and the returned list replaces tables
            // wholesale. The error falls back to a fixed message when the exception has none.
            runCatching { backendApiClient.getHotwordTables(page = 1, pageSize = 100).list }
                .onSuccess {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        tables = it
                    )
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = it.message ?: "加载热词表失败"
                    )
                }
        }
    }

    fun loadTableDetail(id: Long) {
        // A non-positive id clears the selection at once, with no request, and leaves isLoading
        // and error untouched.
        if (id <= 0L) {
            _uiState.value = _uiState.value.copy(selectedTable = null)
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            // On failure selectedTable keeps whatever it held before, and only error changes.
            runCatching { backendApiClient.getHotwordTableDetail(id) }
                .onSuccess {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        selectedTable = it
                    )
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = it.message ?: "加载热词表详情失败"
                    )
                }
        }
    }

    fun saveTable(
        id: Long?,
        name: String,
        description: String?,
        hotWords: List<BackendHotWord>,
        setDefault: Boolean
    ) {
        viewModelScope.launch {
            // saveSuccess is reset first, so an earlier success is not shown again if validation
            // fails.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null, saveSuccess = false)

            // Validation runs after isLoading is set, so invalid input makes isLoading go true and
            // back to false without any request being sent.
            val validationError = validateTable(name, description, hotWords)
            if (validationError != null) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = validationError
                )
                return@launch
            }

            runCatching {
                // Name and description are trimmed here, which matches the trimmed lengths that
                // validateTable checked. Hotword texts are sent exactly as given, not in their
                // whitespace-normalized form.
                val request = BackendCreateHotwordTableRequest(
                    name = name.trim(),
                    description = description?.trim(),
                    defaultTable = setDefault,
                    hotWords = hotWords
                )
                // A null, zero or negative id creates a new table, and any positive id updates
                // that table.
                if (id != null && id > 0L) {
                    backendApiClient.updateHotwordTable(id, request)
                } else {
                    backendApiClient.createHotwordTable(request)
                }
            }.onSuccess {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    saveSuccess = true
                )
                // The list reload keeps saveSuccess set, because it copies the current state.
                loadTables()
            }.onFailure {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = it.message ?: "保存热词表失败"
                )
            }
        }
    }

    /**
     * Checks run in a fixed order (name, description, count, each text, then weights) and the
     * first failing rule's message is returned, so an empty name is reported even if the weights
     * are also invalid.
     */
    private fun validateTable(
        name: String,
        description: String?,
        hotWords: List<BackendHotWord>
    ): String? {
        val normalizedName = name.trim()
        if (normalizedName.isBlank()) return "热词表名称不能为空"
        // Length is counted in UTF-16 chars after trimming, so surrounding spaces never count
        // toward the 64.
        if (normalizedName.length > MAX_TABLE_NAME_LENGTH) return "热词表名称不能超过 64 个字符"

        if (description != null && description.trim().length > MAX_TABLE_DESCRIPTION_LENGTH) {
            return "热词表描述不能超过 256 个字符"
        }

        // 500 hotwords pass, while 501 fail here before any text is examined.
        if (hotWords.size > MAX_HOTWORD_COUNT) return "热词总数不能超过 500 个"
        hotWords.forEach { hotWord ->
            validateHotwordText(hotWord.text)?.let { return it }
        }

        val invalidWeight = hotWords.firstOrNull { hotWord ->
            val weight = hotWord.weight
            // A null weight is accepted. Otherwise both 1 and 10 pass, while 0 or 11 fail, and
            // only the first offending hotword is named.
            weight != null && weight !in MIN_HOTWORD_WEIGHT..MAX_HOTWORD_WEIGHT
        }
        invalidWeight?.let {
            return "热词「${it.text}」的权重必须在 1-10 之间"
        }

        return null
    }

    private fun validateHotwordText(text: String): String? {
        // Whitespace runs collapse to one space, so "a   b" splits into two segments.
        val normalizedText = text.trim().replace(Regex("\\s+"), " ")
        if (normalizedText.isBlank()) return "热词文本不能为空"

        // All-ASCII text is limited only by segment count and any other text only by code points.
        // For example, eight ASCII words fail regardless of length, while a 16-code-point
        // non-ASCII word fails even with no spaces.
        val isAsciiOnly = normalizedText.all { it.code <= 127 }
        if (isAsciiOnly) {
            val asciiSegments = normalizedText.split(" ").size
            if (asciiSegments > MAX_ASCII_SEGMENTS) {
                // The message quotes the raw text, not the normalized one.
                return "热词「$text」不能超过 7 个空格片段"
            }
        } else {
            // A surrogate pair counts as one code point, and spaces count too, so a 15-emoji word
            // (length 30) passes.
            val visibleLength = normalizedText.codePointCount(0, normalizedText.length)
            if (visibleLength > MAX_HOTWORD_LENGTH) {
                return "热词「$text」超过 15 个字符"
            }
        }
        return null
    }

    fun setDefault(id: Long) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null, setDefaultSuccess = false)
            runCatching { backendApiClient.setHotwordTableAsDefault(id) }
                .onSuccess {
                    _uiState.value = _uiState.value.copy(isLoading = false, setDefaultSuccess = true)
                    // setDefaultSuccess survives the reload because loadTables copies the current
                    // state.
                    loadTables()
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = it.message ?: "设置默认失败"
                    )
                }
        }
    }

    fun deleteTable(id: Long) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null, deleteSuccess = false)
            runCatching { backendApiClient.deleteHotwordTable(id) }
                .onSuccess {
                    _uiState.value = _uiState.value.copy(isLoading = false, deleteSuccess = true)
                    // selectedTable is not cleared here, even when it holds the table that was
                    // just deleted.
                    loadTables()
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = it.message ?: "删除热词表失败"
                    )
                }
        }
    }

    /**
     * All three flags reset together, while error, isLoading and the loaded data are left as they
     * are.
     */
    fun clearSuccess() {
        _uiState.value = _uiState.value.copy(
            saveSuccess = false,
            deleteSuccess = false,
            setDefaultSuccess = false
        )
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * The validation messages repeat these numbers as literal text, so changing a constant alone
     * leaves the message showing the old limit.
     */
    companion object {
        private const val MAX_TABLE_NAME_LENGTH = 64
        private const val MAX_TABLE_DESCRIPTION_LENGTH = 256
        private const val MAX_HOTWORD_COUNT = 500
        private const val MAX_HOTWORD_LENGTH = 15
        private const val MAX_ASCII_SEGMENTS = 7
        private const val MIN_HOTWORD_WEIGHT = 1
        private const val MAX_HOTWORD_WEIGHT = 10
    }
}
