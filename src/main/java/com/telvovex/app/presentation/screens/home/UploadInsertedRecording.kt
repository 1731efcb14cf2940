/*
 * Logs the file id, then has transcriptionRepository enqueue an auto-upload for it.
 */
package com.telvovex.app.presentation.screens.home

import android.util.Log

/**
 * 上传刚插入的录音文件
 */
internal suspend fun HomeViewModel.uploadInsertedRecording(insertedId: Long) {
    Log.d("HomeViewModel", "开始自动上传: fileId=$insertedId")
    transcriptionRepository.enqueueAutoUpload(insertedId)
}
