/*
 * Records a downloaded file for the given owner by delegating to saveRecordingToDatabase and
 * returning its success flag.
 */
package com.telvovex.app.presentation.screens.wifi

import java.io.File
import wy.android.vm.vmailib.bean.AudioFile

internal suspend fun WiFiTransferViewModel.saveDownloadedFile(
  localFile: File,
  audioFile: AudioFile,
  ownerUserId: Long,
): Boolean = saveRecordingToDatabase(localFile, audioFile, ownerUserId)
