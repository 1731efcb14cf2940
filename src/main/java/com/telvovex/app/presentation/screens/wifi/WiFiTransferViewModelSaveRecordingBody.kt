/*
 * Builds a RecordingFile from a downloaded audio file, persists it through
 * BleRecordingPersistence, and queues it for automatic upload after Wi-Fi cleanup. Any failure
 * other than cancellation is logged and becomes false, so callers only see a success flag.
 */
package com.telvovex.app.presentation.screens.wifi

import android.util.Log
import com.telvovex.app.data.repository.BleRecordingPersistence
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.SummaryStatus
import com.telvovex.app.domain.model.TranscriptionStatus
import com.telvovex.app.domain.model.UploadStatus
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import wy.android.vm.vmailib.bean.AudioFile

internal suspend fun WiFiTransferViewModel.saveRecordingToDatabaseBody(
  audioFile: AudioFile,
  localFile: File,
  ownerUserId: Long,
): Boolean {
  return try {
    // Blank device names get a generated name from the current time; that name then fails date
    // parsing, so its creation time falls back to now.
    val fileName = audioFile.fileName.takeIf { it.isNotBlank() }
      ?: "recording_${System.currentTimeMillis()}"
    // Recording time is taken from the file name when it follows the device's timestamp pattern
    val timestamp = runCatching {
      val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
      dateFormat.parse(fileName.substringBeforeLast("."))?.time
    }.getOrNull() ?: System.currentTimeMillis()

    val recording =
      RecordingFile(
        fileName = fileName,
        filePath = localFile.absolutePath,
        fileSize = localFile.length(),
        duration = audioFile.duration,
        updatedAt = System.currentTimeMillis(),
        createdAt = timestamp,
        newExpiresAt = System.currentTimeMillis() + (7 * 24 * 60 * 60 * 1000),
        transcriptionStatus = TranscriptionStatus.NONE, transcriptionContent = null, ossFileUrl = null,
        summaryStatus = SummaryStatus.NONE, summaryContent = null,
        downloadedAt = System.currentTimeMillis(),
        uploadStatus = UploadStatus.LOCAL,
        ownerUserId = ownerUserId,
      )
    // The device-reported size is the expected size, and the destination is named fileName beside
    // the local file; the returned id feeds the upload queue.
    val persistedRecordingId =
      BleRecordingPersistence.persist(
        repository = recordingRepository,
        recording = recording,
        expectedSize = audioFile.fileSize,
        destination = File(localFile.parentFile, fileName),
      )
    queueAutoUploadAfterWifiCleanup(persistedRecordingId)
    true
  } catch (e: Exception) {
    // Coroutine cancellation must propagate rather than be reported as a save failure.
    if (e is CancellationException) throw e
    Log.e("WiFiTransferViewModel", "保存录音到数据库失败: ${e.message}")
    false
  }
}
