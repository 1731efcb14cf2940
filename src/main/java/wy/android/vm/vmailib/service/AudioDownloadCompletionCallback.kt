/*
 * Runs when the FTP download ends: it logs and dispatches the download result, then finishes and
 * releases the processor and dispatches an optimize result. The processing work is posted through
 * mThreadHandler, the same handler the chunk callback uses, so it follows any chunks already
 * queued there.
 */
package wy.android.vm.vmailib.service

import android.util.Log

import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.message.AudioDownMessage

class AudioDownloadCompletionCallback(
    private val service:AIMeetService,
    private val file: AudioFile,
    private val path: String
) {
    operator fun invoke(success: Boolean) {
        service.run {
            if (success) {
                Log.d(TAG, "FTP download completed")
            } else {
                Log.w(TAG, "FTP download failed")
            }
            AudioDownMessage(service).apply {
                status = if (success) AudioDownMessage.DOWNLOAD_STATUS_SUCCESS else AudioDownMessage.DOWNLOAD_STATUS_ERROR // 1:下载完成, -1:下载失败
                fileName = file.fileName
                dispatchEvent(this)  // 发送网络下载完成消息
            }
            // Without a processor there is nothing to finish, so OPTIMIZE_ERROR is sent at once,
            // even when the download itself succeeded.
            if (mAudioProcess != null) {
                mThreadHandler?.post {
                    mAudioProcess?.AudioProcessLastByteMp3toMp3(path) //ftp所有接受字节流已经处理完，写入wav文件
                    mAudioProcess?.releaseState()   //释放wav文件资源
                    // Clearing the field lets the first chunk of the next download build a fresh
                    // processor.
                    mAudioProcess = null
                    AudioDownMessage(service).apply {
                        // The optimize status mirrors the download result, not any outcome of the
                        // two processing calls above.
                        status = if (success) AudioDownMessage.OPTIMIZE_SUCCESS else AudioDownMessage.OPTIMIZE_ERROR // 2:音频处理完成, -2:音频处理失败
                        fileName = file.fileName
                        dispatchEvent(this)
                    }
                    if (success) {
                        Log.d(TAG, "Audio processing completed")
                    } else {
                        Log.w(TAG, "Audio processing failed")
                    }

                }
            } else {
                AudioDownMessage(service).apply {
                    status = AudioDownMessage.OPTIMIZE_ERROR // 音频处理失败
                    fileName = file.fileName
                    dispatchEvent(this)
                }
            }
        }
    }
}
