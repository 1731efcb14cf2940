/*
 * Finds an existing stored recording by matching the device audio file's name through the
 * recording repository.
 */
package com.telvovex.app.presentation.screens.wifi

import com.telvovex.app.domain.model.RecordingFile
import wy.android.vm.vmailib.bean.AudioFile

internal suspend fun WiFiTransferViewModel.findExistingRecording(audioFile: AudioFile): RecordingFile? {
  return recordingRepository.findRecordingByFileName(audioFile.fileName)
}
