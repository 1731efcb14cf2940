/*
 * Marks a stored recording as summarizing, then writes a completed summary. If that final update
 * throws, it writes a FAILED status and rethrows the error.
 */
package com.telvovex.app.domain.usecase

import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.SummaryStatus
import com.telvovex.app.domain.repository.IRecordingRepository

import javax.inject.Inject

class SummarizeRecordingUseCase @Inject constructor(
    private val recordingRepository: IRecordingRepository
) {
    suspend operator fun invoke(fileId: Long) {
        // Keeps the last recording emitted by the flow
        var recording: RecordingFile? = null
        // collect returns only when the flow completes, keeping the last emission; if nothing was
        // emitted, the method returns without writing anything.
        recordingRepository.getRecordingById(fileId).collect { recording = it }
        val file = recording ?: return

        // PROCESSING is saved first and clears any earlier summary content.
        val processing = file.copy(summaryStatus = SummaryStatus.PROCESSING, summaryContent = null)
        recordingRepository.updateRecording(processing)

        try {
            val summarized = file.copy(
                summaryStatus = SummaryStatus.COMPLETED,
                summaryContent = "This is a sample summary of the recording."
            )
            recordingRepository.updateRecording(summarized)
        } catch (e: Exception) {
            // Built from the original file, so no partial summary content survives.
            val failed = file.copy(summaryStatus = SummaryStatus.FAILED, summaryContent = null)
            recordingRepository.updateRecording(failed)
            throw e
        }
    }
}
