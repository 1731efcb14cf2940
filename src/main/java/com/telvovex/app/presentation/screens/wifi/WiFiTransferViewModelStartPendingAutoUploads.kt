/*
 * Enqueues each given recording id for automatic upload in list order, logging each; an empty list
 * does nothing.
 */
package com.telvovex.app.presentation.screens.wifi

import android.util.Log

internal suspend fun WiFiTransferViewModel.startPendingAutoUploads(fileIds: List<Long>) {
  fileIds.forEach { fileId ->
    Log.d("WiFiTransferViewModel", "WiFi网络解绑后开始自动上传: id=$fileId")
    transcriptionRepository.enqueueAutoUpload(fileId)
  }
}
