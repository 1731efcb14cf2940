/*
 * Carries one task record as the backend returns it, read through Gson's field annotations into a
 * Kotlin value type with no logic of its own. It groups the identity fields, the audio file and
 * storage fields, the speech recognition settings, and the status, result and error fields for
 * transcription and summary.
 */
package com.telvovex.app.data.backend

import com.google.gson.annotations.SerializedName

/**
 * Only id and fileName are non-nullable. The three title fields read either the camelCase or the
 * snake_case JSON key, so `summary_title` and `summaryTitle` both fill summaryTitle. Each status
 * field is a bare Int.
 */
data class BackendTaskResponse(
    val id: Long,
    val clientRequestId: String? = null,
    val reused: Boolean? = null,
    val title: String?,
    @SerializedName(value = "summaryTitle", alternate = ["summary_title"])
    val summaryTitle: String?,
    @SerializedName(value = "recordingTitle", alternate = ["recording_title"])
    val recordingTitle: String?,
    @SerializedName(value = "fileTitle", alternate = ["file_title"])
    val fileTitle: String?,
    val deviceSn: String?,
    val fileName: String,
    val fileSize: Long?,
    val duration: Int?,
    val ossPath: String?,
    val recordingFileId: Long?,
    val sha256: String?,
    val asrProvider: String?,
    val remoteTaskId: String?,
    val asrLogId: String?,
    val asrModel: String?,
    val audioUrl: String?,
    val audioFormat: String?,
    val hotWordFileUrl: String?,
    val context: String?,
    val enableSpeakerInfo: Boolean?,
    val showUtterances: Boolean?,
    val enableEmotionDetection: Boolean?,
    val enableGenderDetection: Boolean?,
    val showSpeechRate: Boolean?,
    val showVolume: Boolean?,
    val status: Int?,
    val transcribeStatus: Int?,
    val transcribeResult: String?,
    val transcribeError: String?,
    val summaryStatus: Int?,
    val autoSummary: Boolean? = null,
    val summaryResult: String?,
    val summaryError: String?,
    val minutesUsed: Int?,
    val userHotwordTableId: Long? = null,
    val hotwordSource: String? = null,
    val hotwordContentHash: String? = null,
    val polishStatus: Int? = null
)
