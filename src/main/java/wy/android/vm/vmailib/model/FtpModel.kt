package wy.android.vm.vmailib.model

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.net.ftp.FTP

/**
 * Every exit path calls onComplete exactly once, on the main thread; onProgress is also delivered
 * on the main thread.
 */
suspend fun FtpModel.uploadFile(
    localFilePath: String,
    remoteFileName: String,
    onProgress: ((uploaded: Long, total: Long) -> Unit)? = null,
    onComplete: (success: Boolean, message: String) -> Unit
) {
    withContext(Dispatchers.IO) {
        try {
            val localFile = File(localFilePath)
            if (!localFile.exists()) {
                withContext(Dispatchers.Main) {
                    onComplete(false, "本地文件不存在：$localFilePath")
                }
                return@withContext
            }

            val fileSize = localFile.length()
            // A zero-length file is rejected before the FTP connection is used at all.
            if (fileSize <= 0L) {
                withContext(Dispatchers.Main) {
                    onComplete(false, "文件为空")
                }
                return@withContext
            }

            // 切换到根目录（或你自己定义的子目录）
            if (!ftpClient.changeWorkingDirectory("/")) {
                withContext(Dispatchers.Main) {
                    onComplete(false, "无法切换到指定目录")
                }
                return@withContext
            }

            // 设置二进制模式（必须！否则文件会损坏）
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
            // Transfer type and passive mode must be set before storeFileStream opens the data
            // connection.
            ftpClient.enterLocalPassiveMode() // 被动模式

            localFile.inputStream().use { input ->
                val buffer = ByteArray(16 * 1024) // 16KB buffer
                var uploaded = 0L

                // Null means the server refused the transfer; its reply text and code carry the
                // reason.
                val output = ftpClient.storeFileStream(remoteFileName)
                if (output == null) {
                    withContext(Dispatchers.Main) {
                        onComplete(
                            false,
                            "上传失败：${ftpClient.replyString.trim()} (${ftpClient.replyCode})"
                        )
                    }
                    return@use
                }

                try {
                    var bytesRead = input.read(buffer)
                    while (bytesRead != -1) {
                        output.write(buffer, 0, bytesRead)
                        uploaded += bytesRead

                        // 回调进度（每次写完都回调，也可以每 N 次回调一次）
                        onProgress?.let { cb ->
                            withContext(Dispatchers.Main) {
                                // The count is cumulative, so a 40,000-byte file reports 16384,
                                // 32768 and 40000.
                                cb(uploaded, fileSize)
                            }
                        }

                        // 继续读取下一块
                        bytesRead = input.read(buffer)
                    }
                } finally {
                    // The data stream must be closed before completePendingCommand, or the server
                    // never sees the end of the transfer.
                    output.close()
                }

                // 确认传输完成
                val success = ftpClient.completePendingCommand()
                withContext(Dispatchers.Main) {
                    onComplete(
                        success,
                        if (success) "文件上传成功" else "上传完成，但确认失败：${ftpClient.replyString.trim()}"
                    )
                }
            }

        } catch (e: Exception) {
            // I/O and FTP errors are reported as a failed upload rather than thrown.
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                onComplete(false, "上传异常：${e.message ?: "未知错误"}")
            }
        }
    }
}
