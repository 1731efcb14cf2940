/*
 * Carries the fields sent to the backend to create a speech-recognition task for one audio file.
 */
package com.telvovex.app.data.backend

/**
 * Only clientRequestId, fileId, sha256, fileName, fileSize and asrModel must be non-null. Callers
 * must still pass duration, deviceSn and audioFormat, though each may be null. Every other field
 * defaults to null when omitted, including both audio locations (ossPath, audioUrl) and both
 * hotword sources (hotWordFileUrl, userHotwordTableId).
 */
data class BackendCreateTaskRequest(
    val clientRequestId: String,
    val ossPath: String? = null,
    val audioUrl: String? = null,
    val fileId: Long,
    val sha256: String,
    val fileName: String,
    val fileSize: Long,
    val duration: Int?,
    val deviceSn: String?,
    val asrProvider: String? = null,
    val audioFormat: String?,
    val language: String? = null,
    val hotWordFileUrl: String? = null,
    val userHotwordTableId: Long? = null,
    val context: String? = null,
    val asrModel: String,
    val recordingContext: String? = null,
    val enableSpeakerInfo: Boolean? = null,
    val showUtterances: Boolean? = null,
    val enableEmotionDetection: Boolean? = null,
    val enableGenderDetection: Boolean? = null,
    val showSpeechRate: Boolean? = null,
    val showVolume: Boolean? = null,
    val summaryTemplateId: Long? = null,
    val summaryModelName: String? = null,
    val autoSummary: Boolean? = null
)
