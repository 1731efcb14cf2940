/*
 * Wraps one Apache Commons Net FTPClient, kept in a mutable property, and runs connection,
 * listing, transfer and deletion through it. connect retries connectAndLogin, configureConnection
 * and validateConnection with growing delays, building a fresh client before each retry, and the
 * later calls all work on whichever client it leaves in place. listFiles refreshes the mFtpFiles
 * cache, which the progress-reporting downloadFile searches for the file size, so a listing has to
 * come before that download. Names ending in _yyyyMMddHHmmss.mp3 become millisecond timestamps in
 * GMT+8, with the server's modification time as the fallback.
 */
package wy.android.vm.vmailib.model

import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPConnectionClosedException
import org.apache.commons.net.ftp.FTPFile
import org.apache.commons.net.ftp.FTPReply

import wy.android.vm.vmailib.bean.AudioFile

/**
 * FTP操作类
 */
class FtpModel {

    /**
     * connect reassigns this on every retry, so methods read the property at call time instead of
     * holding their own reference; main uses a separate local client and never touches it.
     */
    var ftpClient = FTPClient()
    private val TAG = "FtpModel"
    /**
     * Raw entries from the last listFiles call. The streaming downloadFile finds files here by
     * name to read their size, so it fails for every file until a listing has filled this.
     */
    private val mFtpFiles = mutableListOf<FTPFile>()

    // 重试策略配置
    internal val MAX_RETRY_ATTEMPTS = 5
    /**
     * With the 1.5 multiplier the waits run 2000, 3000, 4500, 6750 and 10125 ms.
     */
    private  val INITIAL_RETRY_DELAY = 2000L // 初始延迟2秒
    private  val BACKOFF_MULTIPLIER = 1.5    // 指数退避倍数

    /**
     * Standalone example with its own client: it connects, checks the directory and the file,
     * downloads, and always logs out in finally.
     */
    fun main(args: Array<String>) {
        val ftpClient = FTPClient()
        try {
            ftpClient.connect("ftp.example.com", 21)
            ftpClient.login("username", "password")
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
            ftpClient.enterLocalPassiveMode()

            val remoteFilePath = "/remote/directory/file.txt"
            val remoteDir = remoteFilePath.substring(0, remoteFilePath.lastIndexOf('/'))

            // 验证远程目录是否存在
            if (!ftpClient.changeWorkingDirectory(remoteDir)) {
                println("远程目录不存在！")
                return
            }

            // 使用 listFiles 确认文件存在
            val ftpFiles = ftpClient.listFiles(remoteFilePath)
            if (ftpFiles.isNullOrEmpty()) {
                println("文件不存在: $remoteFilePath")
                return
            }

            FileOutputStream("local/downloaded_file.txt").use { fos ->
                if (ftpClient.retrieveFile(remoteFilePath, fos)) {
                    println("文件下载成功！本地路径: local/downloaded_file.txt")
                } else {
                    println("文件下载失败！")
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                if (ftpClient.isConnected) {
                    ftpClient.logout()
                    ftpClient.disconnect()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 连接FTP服务器并登录
     */
suspend fun connect(
    server: String,
    port: Int,
    user: String,
    password: String,
    onSuccess: suspend () -> Unit,
    error: suspend (String?) -> Unit
) {
    // Attempts are numbered 0 through MAX_RETRY_ATTEMPTS, so there are up to six tries. An
    // exception on the last try reports the failure and returns. A try that only fails validation
    // falls through to the counter increment instead.
    withContext(Dispatchers.IO) {
        var retryCount = 0
        var currentDelay = INITIAL_RETRY_DELAY
        var lastErrorDetail = ""

        while (retryCount <= MAX_RETRY_ATTEMPTS) {
            try {
                // 清理旧连接（重试时）
                if (retryCount > 0) {
                    try {
                        if (ftpClient.isConnected) {
                            ftpClient.logout()
                            ftpClient.disconnect()
                        }
                    } catch (e: Exception) {
                        // 忽略清理异常
                    }
                    ftpClient = FTPClient()
                }

                // 执行完整连接流程
                connectAndLogin(server, port, user, password)

                // 配置连接参数
                configureConnection()

                // 验证连接可用性
                if (validateConnection()) {
                    // onSuccess runs on the IO dispatcher, while every error message is delivered
                    // on Main.
                    onSuccess()
                    return@withContext // 连接成功，退出函数
                }
            } catch (e: Exception) {
                // java.net.ConnectException is a SocketException, so an ordinary connection
                // refusal is reported by the network-error branch. The "refused" text check
                // applies only to other exception types.
                lastErrorDetail = when (e) {
                    is SocketTimeoutException -> "连接超时"
                    is SocketException -> "网络错误: ${e.message ?: "无详细信息"}"
                    is FTPConnectionClosedException -> "服务器主动关闭连接"
                    else -> if (e.message?.contains("refused", ignoreCase = true) == true) {
                        "连接被服务器拒绝"
                    } else {
                        e.message ?: "未知错误"
                    }
                }

                // 检查最大重试次数
                if (retryCount == MAX_RETRY_ATTEMPTS) {
                    withContext(Dispatchers.Main) {
                        error("连接失败（已重试${retryCount}次）: $lastErrorDetail")
                    }
                    return@withContext
                }
            }

            // 增加重试计数器，等待后增加延迟时间
            retryCount++
            if (retryCount < MAX_RETRY_ATTEMPTS) {
                withContext(Dispatchers.Main) {
                    error("连接失败，${currentDelay / 1000}秒后进行第${retryCount}/${MAX_RETRY_ATTEMPTS}次重试")
                }
            }
            delay(currentDelay)
            currentDelay = (currentDelay * BACKOFF_MULTIPLIER).toLong()
        }

        // Only reachable when the last try ends with validateConnection returning false and no
        // exception, which pushes retryCount to 6.
        if (retryCount > MAX_RETRY_ATTEMPTS) {
            withContext(Dispatchers.Main) {
                error("超过最大重试次数($MAX_RETRY_ATTEMPTS): $lastErrorDetail")
            }
        }
    }
}

    /**
     * 执行连接和登录操作（可能抛出异常）
     */
    @Throws(IOException::class)
    private fun connectAndLogin(server: String, port: Int, user: String, password: String) {
        // FTPClient.connect returns Unit, so the takeIf chain only checks the greeting reply after
        // connecting. Any code that is not 2xx throws, and connect's retry loop handles it like a
        // network error.
        with(ftpClient) {
            // Must be set before connect because the timeout applies when the socket is opened.
            connectTimeout = 15_000          // 连接阶段超时15秒
            connect(server, port)?.takeIf { !FTPReply.isPositiveCompletion(replyCode) }?.let {
                throw IOException("FTP 服务器拒绝连接: ${replyCode}")
            }
            if (!login(user, password)) {
                throw IOException("登录失败: 用户名或密码错误")
            }
        }
    }

    /**
     * 配置连接参数
     */
    @Throws(IOException::class)
    private fun configureConnection() {
        // Runs after login because setFileType sends a TYPE command over the live session. The
        // passive-mode and data-timeout settings govern the data connections opened later by
        // listings and transfers.
        ftpClient.apply {
            setFileType(FTP.BINARY_FILE_TYPE)  // 二进制模式防止文件损坏
            enterLocalPassiveMode()            // 被动模式穿透NAT
            setDataTimeout(30_000)            // 数据传输超时30秒
            connectTimeout = 15_000          // 连接阶段超时15秒
        }
    }

    /**
     * 验证连接有效性
     */
    private suspend fun validateConnection(): Boolean {
        // Sends a NOOP and then a LIST of the current directory. A failed NOOP or any exception
        // yields false, which connect counts as a failed try without recording an error detail.
        return try {
            if (!ftpClient.sendNoOp()) {
                throw IOException("连接已丢失")
            }
            // 尝试列出当前目录验证权限
            ftpClient.listFiles() != null
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 下载文件到本地
     */
    public fun downloadFile(remoteFilePath: String, localFilePath: String) {
        // Blocking variant. The finally block logs out and disconnects, so any later call on this
        // model needs connect first.
        try {
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
            ftpClient.enterLocalPassiveMode()

            // 验证路径是否存在
            val remoteDir = remoteFilePath.substringBeforeLast('/', ".")
            if (!ftpClient.changeWorkingDirectory(remoteDir)) {
                println("远程目录不存在！")
                return
            }

            // 获取文件大小
            val fileSize: String? = ftpClient.getSize(remoteFilePath)

            // 使用 listFiles 确认文件存在
            val ftpFiles = ftpClient.listFiles(remoteFilePath)
            // A listing of a path that does not exist comes back empty, so this is treated as
            // "file missing".
            if (ftpFiles.isNullOrEmpty()) {
                println("文件不存在: $remoteFilePath")
                return
            }

            // 下载文件
            FileOutputStream(localFilePath).use { fos ->
                val success = ftpClient.retrieveFile(remoteFilePath, fos)
                if (success) {
                    println("文件下载成功！本地路径: $localFilePath")
                } else {
                    println("文件下载失败！")
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                if (ftpClient.isConnected) {
                    ftpClient.logout()
                    ftpClient.disconnect()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 从服务器根目录下载文件（带进度回调）
     */
    suspend fun downloadFile(
        fileName: String,
        onProgress: (Long, Long, ByteArray) -> Unit,
        onComplete: (Boolean) -> Unit
    ) {
        // The remote path is always at the server root, and the file must already be in mFtpFiles
        // from a prior listFiles. A cached size of 0 is treated as failure, so empty files never
        // download.
        try {
            val remotePath = "/$fileName"
            // 从缓存的文件列表中查找目标文件
            val targetFile = mFtpFiles.find { it.name == fileName } ?: run {
                println("无法找到目标文件！$remotePath")
                onComplete(false)
                return
            }

            // 获取文件大小
            val remoteFileSize = targetFile.size.takeIf { it > 0 } ?: run {
                println("无法获取文件大小！$remotePath")
                onComplete(false)
                return
            }

            // 开始下载
            ftpClient.retrieveFileStream(remotePath)?.use { stream ->
                var totalRead = 0L
                val buffer = ByteArray(16384)
                var bytesRead: Int // 明确声明类型

                // The buffer is reused on the next read, so each chunk is passed on as a copy
                // trimmed to bytesRead. onProgress runs on the Default dispatcher, and reading
                // resumes only after it returns.
                while (stream.read(buffer).also { bytesRead = it } != -1) {
                    totalRead += bytesRead
                    withContext(Dispatchers.Default) {
                        onProgress(totalRead, remoteFileSize, buffer.copyOf(bytesRead))
                    }
                }

                // Reads the server's final transfer reply. false means the transfer was not
                // confirmed, even if every byte arrived.
                if (!ftpClient.completePendingCommand()) {
                    println("文件下载未完成！")
                    onComplete(false)
                } else {
                    println("文件下载完成！")
                    val isDeleted = withContext(Dispatchers.IO) { // 切换到IO线程
                        false
                    }
                    onComplete(true)
                }
            } ?: onComplete(false)
        } catch (e: IOException) {
            e.printStackTrace()
            onComplete(false)
        }
    }

    /**
     * 删除FTP文件
     * @param fileName FTP服务器根目录下的文件名
     * @return 删除是否成功
     */
    suspend fun deleteRemoteFile(fileName: String): Boolean = try {
        // Resolves the name against the server root. Any exception, including a dropped
        // connection, is reported as false.
        ftpClient.deleteFile("/$fileName").also {
            println(if (it) "文件删除成功！" else "文件删除失败")
        }
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    /**
     * 上传文件到 FTP 服务器（协程增强版）
     *
     * @param localFilePath 本地文件绝对路径
     * @param remoteFileName 远程保存的文件名（服务器根目录下）
     * @param onProgress 进度回调（单位：字节）
     * @param onComplete 完成回调 (成功状态, 消息)
     */
    suspend fun uploadFile(
        localFilePath: String,
        remoteFileName: String,
        onProgress: ((uploaded: Long, total: Long) -> Unit)? = null,
        onComplete: (Boolean, String) -> Unit
    ) = withContext(Dispatchers.IO) {
        // Callbacks run on the IO thread here. An existing but empty local file is still sent, as
        // a zero-byte upload.
        try {
            val localFile = File(localFilePath)
            if (!localFile.exists()) {
                onComplete(false, "本地文件不存在: $localFilePath")
                return@withContext
            }
            val totalSize = localFile.length()

            // Opens the data connection. The result is null when the server rejects the store
            // command.
            val outputStream = ftpClient.storeFileStream("/$remoteFileName")
            if (outputStream == null) {
                onComplete(false, "无法打开远程文件: $remoteFileName")
                return@withContext
            }

            var uploaded = 0L
            // use closes the output before completePendingCommand runs. The server sends its final
            // reply only after the data stream is closed.
            outputStream.use { output ->
                FileInputStream(localFile).use { input ->
                    val buffer = ByteArray(16384)
                    var count: Int
                    while (input.read(buffer).also { count = it } != -1) {
                        output.write(buffer, 0, count)
                        uploaded += count
                        onProgress?.invoke(uploaded, totalSize)
                    }
                }
            }

            if (ftpClient.completePendingCommand()) {
                onComplete(true, "上传成功")
            } else {
                onComplete(false, "上传未完成")
            }
        } catch (e: IOException) {
            e.printStackTrace()
            onComplete(false, e.message ?: "上传失败")
        }
    }

    /**
     * 检查远程文件是否存在
     */
    suspend fun checkFileExists(remoteFileName: String): Boolean = withContext(Dispatchers.IO) {
        // Listing the exact path returns matching entries, so a non-empty result means the file
        // exists. Errors are reported as "not found".
        try {
            // 获取服务器根目录下的目标文件
            val files = ftpClient.listFiles("/$remoteFileName") ?: emptyArray()
            // 列表非空即存在
            files.size != 0
        } catch (e: Exception) {
            e.printStackTrace()
            false // 发生异常时返回不存在
        }
    }

    /**
     * 列出指定目录下的文件
     * @param directory 远程目录路径
     * @return List<AudioFile> 文件列表
     */
    @Throws(IOException::class)
    fun listFiles(directory: String): List<AudioFile>  = mutableListOf<AudioFile>().apply {
        // Replaces the cache with the raw listing, which includes every entry the server returned.
        // Each entry becomes an AudioFile. Any exception outside the per-file handling is
        // swallowed, and whatever was added so far is returned.
        try {
            ftpClient.listFiles(directory).let { ftpFiles ->
                mFtpFiles.clear()
                mFtpFiles.addAll(ftpFiles)
                for (ftpFile in ftpFiles) {
                    val audioFile = AudioFile().apply { // 使用apply简化属性赋值
                        fileName = ftpFile.name
                        fileSize = ftpFile.size
                    }
                    try {
                        // convertToTimestamp returns 0 instead of throwing, so the fallback to
                        // server time is triggered only by the require checks in extractTimePart.
                        val timeCode = extractTimePart(ftpFile.name)
                        audioFile.timestamp = convertToTimestamp(timeCode)
                        add(audioFile)
                        Log.e(TAG, "fileName=${ftpFile.name} ${ftpFile.size} ${ftpFile.timestamp.timeInMillis}")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        audioFile.timestamp = ftpFile.timestamp.timeInMillis
                        add(audioFile)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Takes the text between the last '_' and the first ".mp3". For "a_b_" followed by 14 digits
     * and ".mp3", underscoreIndex is 3 and mp3Index is 18, so substring(4, 18) yields the 14
     * digits. The ".mp3" match is case-sensitive, and violations throw IllegalArgumentException.
     */
    fun extractTimePart(fileName: String): String {
        // 校验文件名是否包含必要的分隔符
        val underscoreIndex = fileName.lastIndexOf('_')
        val mp3Index = fileName.indexOf(".mp3")
        require(underscoreIndex != -1 && mp3Index != -1 && underscoreIndex < mp3Index) {
            "文件名格式无效: 缺少下划线或.mp3扩展名"
        }
        val timePart = fileName.substring(underscoreIndex + 1, mp3Index)
        // 验证时间部分为14位数字（yyyyMMddHHmmss）
        require(timePart.matches(Regex("\\d{14}"))) {
            "时间部分必须是14位数字，实际为: $timePart"
        }
        return timePart
    }

    /**
     * The fixed GMT+8 zone makes the result independent of the device's time zone.
     * SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of failing.
     * A failure returns 0, which callers cannot tell apart from the epoch.
     */
    fun convertToTimestamp(timePart: String): Long {
        return try {
            val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).apply {
                timeZone = TimeZone.getTimeZone("GMT+8") // 设置时区（东八区）
            }
            val date = sdf.parse(timePart)
                ?: throw IllegalArgumentException("时间解析失败")
            date.time // 返回毫秒级时间戳
        } catch (e: Exception) {
            e.printStackTrace()
            0L // 解析失败返回0
        }
    }

    /**
     * Uses the same zone as convertToTimestamp, so a value produced there prints back with the
     * same wall-clock digits.
     */
    fun formatTimestamp(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("GMT+8") // 与转换时保持相同时区
        }
        return sdf.format(Date(timestamp))
    }

    /**
     * A member extension, callable only where FtpModel is the receiver. It uses the device's
     * default zone and returns true whenever parse does not throw.
     */
    fun String.isValidDate(): Boolean {
        return try {
            SimpleDateFormat("yyyyMMddHHmmss").parse(this)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 断开连接
     */
    @Throws(IOException::class)
    fun disconnect() {
        // Logs out before closing the socket. It does nothing when there is no connection, but
        // logout errors propagate to the caller.
        if (ftpClient.isConnected) {
            ftpClient.logout()
            ftpClient.disconnect()
        }
    }
}

/**
 * Unlike the member version, this rejects empty files, switches to "/" and sets binary passive
 * mode first. It delivers every callback on Main and includes the server's reply text in failure
 * messages.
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
            ftpClient.enterLocalPassiveMode() // 被动模式

            localFile.inputStream().use { input ->
                val buffer = ByteArray(16 * 1024) // 16KB buffer
                var uploaded = 0L

                // The name is relative, so after the directory change to "/" the file lands in the
                // root, the same place the member version targets.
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
                                cb(uploaded, fileSize)
                            }
                        }

                        // 继续读取下一块
                        bytesRead = input.read(buffer)
                    }
                } finally {
                    // Closing here, before completePendingCommand, lets the server finish the
                    // transfer and send the reply that confirms it.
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
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                onComplete(false, "上传异常：${e.message ?: "未知错误"}")
            }
        }
    }
}
