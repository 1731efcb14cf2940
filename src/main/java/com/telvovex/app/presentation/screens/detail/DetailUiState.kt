package com.telvovex.app.presentation.screens.detail

import com.telvovex.app.data.network.HotWordVocabulary
import com.telvovex.app.data.repository.LanguageOption
import com.telvovex.app.data.repository.ModelOption
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.TranscriptionSegment

/**
 * Detail screen UI state
 */
data class DetailUiState(
    val recordingFile: RecordingFile? = null,
    val transcriptionSegments: List<TranscriptionSegment> = emptyList(),
    val isPlaying: Boolean = false,
    val currentPosition: Int = 0,
    val playbackDuration: Int = 0,
    val playbackSpeed: Float = 1.0f,
    val showTranscription: Boolean = true,
    val isTranscribing: Boolean = false,
    val isSummarizing: Boolean = false,
    val showDeleteDialog: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val isLoading: Boolean = true,
    // Transcription status fields
    val asrTaskStatus: String? = null,
    val asrModel: String = "",
    val modelOptions: List<ModelOption> = emptyList(),
    val asrLanguage: String = "zh",
    val languageOptions: List<LanguageOption> = emptyList(),
    // Summary template
    val currentTemplateId: String = "",
    val currentTemplateName: String = "会议",
    val templateOptions: List<ModelOption> = emptyList(),
    // Summary model
    val summaryModel: String = "deepseek-v4-flash",
    val summaryModelOptions: List<ModelOption> = emptyList(),
    // Hotword
    val hotwordOptions: List<HotWordVocabulary> = emptyList(),
    val selectedHotwordTableId: Long? = null,
    val isLoadingHotwords: Boolean = false,
    val canStartTranscribe: Boolean = false,
    val isStartingTranscribe: Boolean = false
)
