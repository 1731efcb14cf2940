/*
 * Uploads files to object storage over HTTP PUT with a header signature built locally. Each upload
 * method follows the same path: it builds an object key, percent-encodes it into a URL, and signs
 * a string made from the method, content type, GMT date, optional x-oss-* headers and resource. It
 * then streams the file through a custom RequestBody that reports progress per chunk, and sends it
 * on one shared OkHttp client. uploadFile signs with a locally built key path, while
 * uploadFileWithCredential takes the key, bucket, endpoint, secrets and optional security token
 * from a backend credential.
 */
package com.telvovex.app.data.network

import android.content.Context
import android.util.Base64
import android.util.Log
import com.telvovex.app.data.backend.BackendUploadCredential
import com.telvovex.app.data.config.AppServerConfig
import java.io.File
import java.io.IOException
import java.net.Proxy
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

class OssUploadService {

    companion object {
        private const val TAG = "OssUploadService"

        @Volatile
        private var instance: OssUploadService? = null

        fun getInstance(): OssUploadService {
            return instance ?: synchronized(this) {
                instance ?: OssUploadService().also { instance = it }
            }
        }
    }

    /**
     * This single client is shared by both upload methods and by the multipart transport, so its
     * timeouts and direct no-proxy routing apply to all of them.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .proxy(Proxy.NO_PROXY)  // 绕过系统代理，直连OSS
        .build()

    internal fun multipartTransport(): OssMultipartTransport = OssMultipartHttpTransport(client)

    /**
     * 上传文件到阿里云OSS
     * 使用OSS原生签名，公共读，不需要STS临时凭证
     *
     * @param context Android上下文
     * @param file 要上传的文件
     * @param deviceName 设备名称（用于生成路径）
     * @param onProgress 上传进度回调 (已上传字节, 总字节)
     * @return 文件URL
     */
    suspend fun uploadFile(
        context: Context,
        file: File,
        deviceName: String = "",
        onProgress: (Long, Long) -> Unit = { _, _ -> }
    ): String = withContext(Dispatchers.IO) {
        // Precondition: the upload fails before any key or request is built when configuration is
        // missing.
        if (!OssConfig.isConfigured) {
            throw IllegalStateException("OSS未配置，请检查 OssConfig.kt")
        }
        
        val objectKey = generateObjectKey(file.name, deviceName)
        // URL编码中文路径
        val encodedKey = objectKey.split("/").joinToString("/") { part ->
            URLEncoder.encode(part, "UTF-8").replace("+", "%20")
        }
        val fileUrl = "${OssConfig.getOssUrl()}/$encodedKey"
        val contentType = getContentType(file.name)
        val fileLength = file.length()
        
        // 生成OSS签名
        val date = getGmtDate()
        // The same map is both signed and sent as request headers, so the signed x-oss-* values
        // always match what the server receives.
        val canonicalizedHeaders = linkedMapOf("x-oss-object-acl" to "public-read")
        val signature = buildSignature(
            method = "PUT",
            contentType = contentType,
            date = date,
            resource = "/ecigarette/$objectKey",
            customHeaders = canonicalizedHeaders
        )
        val authorization = "OSS :$signature"
        
        val requestBody = object : RequestBody() {
            override fun contentType() = contentType.toMediaType()
            
            override fun contentLength() = fileLength
            
            override fun writeTo(sink: BufferedSink) {
                // Each pass reads at most 8192 bytes into the sink's buffer, and
                // emitCompleteSegments pushes only full segments downstream. Progress is reported
                // after every chunk, and the count restarts at zero whenever writeTo is called
                // again.
                file.source().use { source ->
                    var totalWritten = 0L
                    var readCount: Long
                    while (source.read(sink.buffer, 8192).also { readCount = it } != -1L) {
                        sink.emitCompleteSegments()
                        totalWritten += readCount
                        onProgress(totalWritten, fileLength)
                    }
                    sink.flush()
                }
            }
        }
        
        val requestBuilder = Request.Builder()
            .url(fileUrl)
            .put(requestBody)
            .header("Date", date)
            .header("Authorization", authorization)
            .header("Content-Type", contentType)
        
        // 添加自定义头（x-oss-*）
        canonicalizedHeaders.forEach { (key, value) ->
            requestBuilder.header(key, value)
        }
        
        val request = requestBuilder.build()
        
        android.util.Log.d(TAG, "开始上传: ${file.name} -> $objectKey")
        android.util.Log.d(TAG, "完整URL: $fileUrl")
        
        // execute blocks, which is why the method runs on Dispatchers.IO. On a non-2xx response
        // the body is read only for logging, then an IOException with the status code is thrown;
        // use closes the response on both paths.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val errorBody = response.body?.string()
                android.util.Log.e(TAG, "上传失败: ${response.code}, $errorBody")
                throw IOException("上传失败: ${response.code}")
            }
            
            android.util.Log.d(TAG, "上传成功: $fileUrl")
        }
        
        fileUrl
    }

    suspend fun uploadFileWithCredential(
        file: File,
        credential: BackendUploadCredential,
        onProgress: (Long, Long) -> Unit = { _, _ -> }
    ): String = withContext(Dispatchers.IO) {
        val objectKey = credential.ossPath
        val encodedKey = objectKey.split("/").joinToString("/") { part ->
            URLEncoder.encode(part, "UTF-8").replace("+", "%20")
        }
        val fileUrl = "${AppServerConfig.ossBaseUrl(credential.bucketName, credential.endpoint)}/$encodedKey"
        // trimEnd avoids a doubled slash, so a base of "base/" plus key "a/b" gives "base/a/b".
        // The returned public URL keeps the key unencoded.
        val publicUrl = "${credential.publicBaseUrl.trimEnd('/')}/${objectKey}"
        val contentType = getContentType(file.name)
        val fileLength = file.length()
        val date = getGmtDate()

        val signatureHeaders = linkedMapOf<String, String>()
        // The token header is added only when it is non-null and non-blank, so a blank token
        // leaves both the signature and the request without it.
        credential.securityToken?.takeIf { it.isNotBlank() }?.let {
            signatureHeaders["x-oss-security-token"] = it
        }

        val signature = buildSignature(
            method = "PUT",
            contentType = contentType,
            date = date,
            resource = "/${credential.bucketName}/$objectKey",
            accessKeySecret = credential.accessKeySecret,
            customHeaders = signatureHeaders
        )
        val authorization = "OSS ${credential.accessKeyId}:$signature"

        // writeTo is not a suspend function, so the context is captured here. Inside writeTo,
        // ensureActive can then abort the body write with a CancellationException once the calling
        // coroutine is cancelled.
        val coroutineContext = currentCoroutineContext()
        coroutineContext.ensureActive()
        val requestBody = object : RequestBody() {
            override fun contentType() = contentType.toMediaType()

            override fun contentLength() = fileLength

            override fun writeTo(sink: BufferedSink) {
                file.source().use { source ->
                    var totalWritten = 0L
                    while (true) {
                        coroutineContext.ensureActive()
                        val readCount = source.read(sink.buffer, 8192)
                        if (readCount == -1L) break
                        sink.emitCompleteSegments()
                        totalWritten += readCount
                        onProgress(totalWritten, fileLength)
                    }
                    sink.flush()
                }
            }
        }

        val requestBuilder = Request.Builder()
            .url(fileUrl)
            .put(requestBody)
            .header("Date", date)
            .header("Authorization", authorization)
            .header("Content-Type", contentType)

        signatureHeaders.forEach { (key, value) ->
            requestBuilder.header(key, value)
        }

        val call: Call = client.newCall(requestBuilder.build())
        // After the response arrives, a second ensureActive check makes a cancelled caller throw
        // instead of returning the public URL.
        call.withCancellableResponse { response ->
            coroutineContext.ensureActive()
            if (!response.isSuccessful) {
                throw IOException("上传失败: ${response.code}")
            }
            publicUrl
        }
    }

    /**
     * 生成对象存储路径
     * 格式: recordings/设备名_yyyyMMdd_HHmmss_原始文件名
     */
    private fun generateObjectKey(fileName: String, deviceName: String): String {
        // The timestamp uses local time with second resolution. For example, deviceName "dev" and
        // file "a.wav" give "recordings/dev_<yyyyMMdd_HHmmss>_a.wav", and a blank deviceName drops
        // the "dev_" prefix.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val devicePrefix = if (deviceName.isNotBlank()) "${deviceName}_" else ""
        return "recordings/$devicePrefix${timestamp}_$fileName"
    }

    /**
     * 构建OSS原生签名
     */
    private fun buildSignature(
        method: String,
        contentType: String,
        date: String,
        resource: String,
        accessKeySecret: String = "",
        customHeaders: Map<String, String> = emptyMap()
    ): String {
        // 构建规范化头部
        val canonicalizedOSSHeaders = customHeaders
            .filter { it.key.lowercase().startsWith("x-oss-") }
            .toSortedMap()
            .map { "${it.key.lowercase()}:${it.value}" }
            .joinToString("\n")
        
        // 构建待签名字符串
        val stringToSign = buildString {
            // Example string to sign with a token:
            // "PUT\n\naudio/mpeg\n<date>\nx-oss-security-token:t\n/bucket/key". Without custom
            // headers, the header line and its newline are left out entirely.
            append("$method\n")
            append("\n")  // MD5（空）
            append("$contentType\n")
            append("$date\n")
            if (canonicalizedOSSHeaders.isNotEmpty()) {
                append("$canonicalizedOSSHeaders\n")
            }
            append(resource)
        }
        
        return hmacSha1(stringToSign, accessKeySecret)
    }

    /**
     * HMAC-SHA1签名
     */
    private fun hmacSha1(data: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        // The key and data are encoded with Kotlin's default UTF-8. NO_WRAP keeps line breaks out
        // of the Base64 result, so it can sit in the Authorization header.
        val secret = SecretKeySpec(key.toByteArray(), "HmacSHA1")
        mac.init(secret)
        return Base64.encodeToString(mac.doFinal(data.toByteArray()), Base64.NO_WRAP)
    }

    /**
     * 获取GMT时间字符串
     */
    private fun getGmtDate(): String {
        // Locale.US fixes the English day and month names. The one string returned here is used in
        // both the Date header and the signature, so the two agree.
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        return sdf.format(Date())
    }

    /**
     * 根据文件名获取Content-Type
     */
    private fun getContentType(fileName: String): String {
        // Suffixes are matched case-insensitively and the first match wins; any other extension
        // falls back to application/octet-stream. The result is both signed and sent as
        // Content-Type, so the two must stay identical.
        return when {
            fileName.endsWith(".mp3", true) -> "audio/mpeg"
            fileName.endsWith(".wav", true) -> "audio/wav"
            fileName.endsWith(".m4a", true) -> "audio/mp4"
            fileName.endsWith(".opus", true) -> "audio/opus"
            fileName.endsWith(".aac", true) -> "audio/aac"
            fileName.endsWith(".ogg", true) -> "audio/ogg"
            fileName.endsWith(".json", true) -> "application/json"
            fileName.endsWith(".txt", true) -> "text/plain"
            else -> "application/octet-stream"
        }
    }
}
