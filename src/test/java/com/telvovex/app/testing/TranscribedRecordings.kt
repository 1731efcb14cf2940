package com.telvovex.app.testing

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.telvovex.app.data.backend.BackendCreateTaskRequest
import com.telvovex.app.data.repository.RecordingRepository
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.SummaryStatus
import com.telvovex.app.domain.model.TranscriptionStatus
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** A 16 kHz mono 16-bit WAV of a 440 Hz tone of [seconds], silent from second [silentFrom] to [silentTo]. */
fun toneWav(seconds: Int, silentFrom: Int = seconds, silentTo: Int = seconds): ByteArray {
    val rate = 16_000
    val data = ByteBuffer.allocate(seconds * rate * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until seconds * rate) {
        val silent = i / rate in silentFrom until silentTo
        data.putShort(if (silent) 0 else (8_000 * Math.sin(i * 2 * Math.PI * 440 / rate)).toInt().toShort())
    }
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data.capacity())
    return header.array() + data.array()
}

/** Puts the phone on Wi-Fi with internet, so uploads need no mobile-data permission. */
fun Context.useWifi() {
    val connectivity = getSystemService(ConnectivityManager::class.java)!!
    val wifi = ShadowNetworkCapabilities.newInstance()
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
}

/**
 * Saves a [seconds]-second 16 kHz tone as local recording [name], uploads it on Wi-Fi and has it
 * transcribed through the app's own repository (the backend stand-in finishes at once and leaves a
 * notification). Returns the recording's id and its task's id.
 */
suspend fun AppStartRule.transcribeRecording(name: String, seconds: Int = 2): Pair<Long, Long> {
    val repository = transcriptionRepository
    val file = File(app.filesDir, name).apply { writeBytes(toneWav(seconds)) }
    val now = System.currentTimeMillis()
    val fileId = RecordingRepository(repository.recordingFilesDao, repository.backendApiClient).insertRecording(
        RecordingFile(
            fileName = name, filePath = file.path, fileSize = file.length(), duration = seconds, downloadedAt = now,
            newExpiresAt = now, transcriptionStatus = TranscriptionStatus.NONE, transcriptionContent = null,
            ossFileUrl = null, summaryStatus = SummaryStatus.NONE, summaryContent = null, createdAt = now, updatedAt = now
        )
    )
    app.useWifi()
    check(repository.autoUploadRecording(fileId, skipInitialDelay = true))
    repository.transcribeForOwner(fileId, repository.prepareTranscription(fileId, null), null, null)
    return fileId to repository.recordingFilesDao.getRecordingByIdSync(fileId)!!.transcribeTaskId!!
}

/**
 * [count] more tasks for the uploaded file of task [taskId], asked for as the app asks (each with
 * its own request id) but without summaries, so they show the file's name as their title.
 */
suspend fun AppStartRule.addTasksLike(taskId: Long, count: Int) {
    val task = client.getTranscribeTask(taskId)
    repeat(count) {
        client.createTranscribeTask(
            BackendCreateTaskRequest(
                clientRequestId = "more-$taskId-$it", fileId = task.recordingFileId!!, sha256 = task.sha256!!,
                fileName = task.fileName, fileSize = task.fileSize!!, duration = task.duration, deviceSn = null,
                audioFormat = task.audioFormat, asrModel = task.asrModel!!, autoSummary = false
            )
        )
    }
}
