/*
 * Feeds each downloaded audio chunk to an AudioProcessingManager on the service's worker thread
 * and publishes a progress AudioDownMessage at most about every 500 ms. The Ref holders are shared
 * with the caller, so the throttle time, elapsed time and speed carry over from one call to the
 * next.
 */
package wy.android.vm.vmailib.service

import Audio.AudioProcessingManager

import kotlin.jvm.internal.Ref

import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.message.AudioDownMessage

class AudioDownloadChunkCallback(
    private val service: AIMeetService,
    private val lastEvent: Ref.LongRef,
    private val timeUsed: Ref.DoubleRef,
    private val startTime: Long,
    private val averageSpeed: Ref.DoubleRef,
    private val file: AudioFile
) {
    operator fun invoke(downloaded: Long, total: Long, buffer : ByteArray) {
        service?.run {
            // The first chunk creates and initializes the processor and starts the thread. Later
            // chunks reuse it until the completion callback sets it back to null.
            if (mAudioProcess == null) {
                mAudioProcess = AudioProcessingManager()
                mAudioProcess?.createAndInitState(application)
                startThread()  // 只在第一次调用一次即可
            }
            // Processing is posted rather than run inline, so chunks are handled in arrival order
            // on the handler's thread. If mThreadHandler is null, the chunk is not processed.
            mThreadHandler?.post {
                mAudioProcess?.AudioProcessByteMp3toMp3(buffer)
            }
            if (System.currentTimeMillis() - lastEvent.element > 500) {
                timeUsed.element = (System.currentTimeMillis() - startTime) / 1000.0
                // 计算平均速度（MB/s）
                if (timeUsed.element > 0.5) {  // 只有下载时间超过0.5秒才计算速度
                    // Example: 3145728 bytes after 2 s gives 1.5 MB/s. Within the first 0.5 s, the
                    // speed passed in by the caller is kept.
                    averageSpeed.element =
                        downloaded / (timeUsed.element * 1024 * 1024)
                }
                AudioDownMessage(service).apply {
                    bytesRead = downloaded
                    totalSize = total
                    fileName = file.fileName
                    speed = averageSpeed.element
                    status = AudioDownMessage.DOWNLOAD_STATUS_DOWNLOADING // 下载中
                    dispatchEvent(this)
                }
                lastEvent.element = System.currentTimeMillis()
            }
        }

    }
}
