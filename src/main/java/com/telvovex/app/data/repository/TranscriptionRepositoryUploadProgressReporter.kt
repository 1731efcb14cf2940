/*
 * Turns upload byte counts into percent messages on asrProgressFlow, e.g. 50 of 200 bytes gives
 * 25%.
 */
package com.telvovex.app.data.repository

internal fun uploadProgressReporter(fileId: Long): (Long, Long) -> Unit = { uploadedBytes, totalBytes ->
    val uploadPercent = if (totalBytes > 0) (uploadedBytes * 100 / totalBytes).toInt() else 0
    asrProgressFlow.tryEmit(Pair(fileId, "正在安全上传录音... $uploadPercent%"))
}
