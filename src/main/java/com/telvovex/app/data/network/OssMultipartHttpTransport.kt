/*
 * Runs an OSS multipart upload over signed HTTP requests. initiate opens an upload and stores the
 * file's SHA-256 as object metadata. uploadPart sends one byte range of a local file, and complete
 * merges the parts by number using the UploadId from initiate and the ETags from uploadPart.
 * matchesObject uses HEAD to check whether the stored object already has the expected size and
 * hash. Each call builds its request through request, runs on the IO dispatcher and turns failing
 * statuses into OssUploadException through successfulBody.
 */
package com.telvovex.app.data.network

import com.telvovex.app.data.backend.BackendUploadCredential
import com.telvovex.app.data.config.AppServerConfig
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import org.w3c.dom.Document

class OssMultipartHttpTransport(
    private val client: OkHttpClient,
    private val endpointOverride: HttpUrl? = null,
) : OssMultipartTransport {
    override suspend fun initiate(credential: BackendUploadCredential, sha256: String): String =
        withContext(Dispatchers.IO) {
            val empty = ByteArray(0).toRequestBody("application/octet-stream".toMediaType())
            // The null value of uploads makes it a bare ?uploads in both the URL and the signed
            // resource, and matchesObject later reads back the signed SHA-256 header.
            val call = client.newCall(request(credential, "POST", mapOf("uploads" to null), empty, metadata = mapOf("x-oss-meta-sha256" to sha256)))
            call.withCancellableResponse { response ->
                val body = successfulBody(response)
                val xml = parseXml(body)
                // The reply must name the credential's bucket and key, so an answer for another
                // object is rejected before its UploadId is used.
                check(
                    xml.documentElement.localName == "InitiateMultipartUploadResult" &&
                        xml.value("Bucket") == credential.bucketName &&
                        xml.value("Key") == credential.ossPath
                ) { "OSS初始化应答不匹配" }
                xml.value("UploadId").ifBlank { error("缺少UploadId") }
            }
        }

    override suspend fun uploadPart(
        credential: BackendUploadCredential,
        uploadId: String,
        number: Int,
        file: File,
        offset: Long,
        length: Long,
        onProgress: (Long) -> Unit,
    ): String = withContext(Dispatchers.IO) {
        // Part numbers run from 1 to 10,000, and the range must be non-empty and lie wholly inside
        // the file.
        require(number in 1..10_000 && offset >= 0 && length > 0 && offset + length <= file.length())
        // writeTo is not a suspend function, so it checks this captured context to stop a
        // cancelled upload partway through the body.
        val currentContext = currentCoroutineContext()
        val digest = MessageDigest.getInstance("MD5")
        // The range is read once to hash it, because Content-MD5 has to be signed and sent before
        // the body is streamed.
        RandomAccessFile(file, "r").use { input ->
            input.seek(offset)
            val buffer = ByteArray(16 * 1024)
            var remaining = length
            while (remaining > 0) {
                currentContext.ensureActive()
                // Each read takes at most one buffer or what is left, so a 40,000-byte part is
                // read as 16,384, 16,384 and 7,232 bytes.
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                if (read < 0) throw IOException("录音提前结束")
                digest.update(buffer, 0, read)
                remaining -= read
            }
        }
        val digestBytes = digest.digest()
        val expectedEtag = digestBytes.joinToString("") { "%02x".format(it) }
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                // The file is reopened on each writeTo call, so OkHttp can write the body again.
                // onProgress then restarts from the first chunk and counts bytes of this part
                // only.
                RandomAccessFile(file, "r").use { input ->
                    input.seek(offset)
                    val buffer = ByteArray(16 * 1024)
                    var remaining = length
                    while (remaining > 0) {
                        currentContext.ensureActive()
                        val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        if (read < 0) throw IOException("录音提前结束")
                        sink.write(buffer, 0, read)
                        sink.emitCompleteSegments()
                        remaining -= read
                        onProgress(length - remaining)
                    }
                }
            }
        }
        val contentMd5 = Base64.getEncoder().encodeToString(digestBytes)
        val query = mapOf("partNumber" to number.toString(), "uploadId" to uploadId)
        val httpRequest = request(credential, "PUT", query, body, md5 = contentMd5)
        client.newCall(httpRequest).withCancellableResponse { response ->
            successfulBody(response)
            // Quotes are stripped and case is ignored, so a quoted upper-case hex ETag still
            // matches the lower-case MD5.
            val etag = response.header("ETag").orEmpty().trim('"')
            check(etag.equals(expectedEtag, ignoreCase = true)) { "" }
            etag
        }
    }

    override suspend fun complete(credential: BackendUploadCredential, uploadId: String, parts: Map<Int, String>): String = withContext(Dispatchers.IO) {
        // Each ETag must be in the 32-hex form that uploadPart returns.
        require(parts.isNotEmpty() && parts.all { it.key in 1..10_000 && it.value.matches(Regex("[a-fA-F0-9]{32}")) })
        val xml = buildString {
            append("<CompleteMultipartUpload>")
            // Sorting makes the parts go out in ascending number, whatever order the map holds.
            parts.toSortedMap().forEach { (number, etag) ->
                append("<Part><PartNumber>").append(number)
                    .append("</PartNumber><ETag>\"").append(etag)
                    .append("\"</ETag></Part>")
            }
            append("</CompleteMultipartUpload>")
        }
        val body = xml.toRequestBody("application/xml".toMediaType())
        val call = client.newCall(request(credential, "POST", mapOf("uploadId" to uploadId), body))
        call.withCancellableResponse { response ->
            val responseXml = parseXml(successfulBody(response))
            // A successful status can still carry an Error document, which is reported with status
            // 500 and the server's Code.
            if (responseXml.documentElement.localName == "Error") {
                throw OssUploadException(500, responseXml.value("Code"))
            }
            check(
                responseXml.documentElement.localName == "CompleteMultipartUploadResult" &&
                    responseXml.value("Bucket") == credential.bucketName &&
                    responseXml.value("Key") == credential.ossPath
            ) { "OSS合并应答不匹配" }
            responseXml.value("ETag").ifBlank { error("") }
        }
    }

    override suspend fun matchesObject(credential: BackendUploadCredential, sha256: String, size: Long): Boolean =
        withContext(Dispatchers.IO) {
            val call = client.newCall(request(credential, "HEAD"))
            call.withCancellableResponse { response ->
                if (response.code == 404) return@withCancellableResponse false
                successfulBody(response)
                response.header("Content-Length")?.toLongOrNull() == size &&
                    response.header("x-oss-meta-sha256") == sha256
            }
        }

    private fun request(credential: BackendUploadCredential, method: String, query: Map<String, String?> = emptyMap(), body: RequestBody? = null, md5: String = "", metadata: Map<String, String> = emptyMap()): Request {
        // Each segment is encoded on its own so the slashes survive, and the + that URLEncoder
        // writes for a space becomes %20.
        val encodedPath = credential.ossPath.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        val baseUrl = endpointOverride ?: "${AppServerConfig.ossBaseUrl(credential.bucketName, credential.endpoint)}/".toHttpUrl()
        val builder = baseUrl.newBuilder().encodedPath("/$encodedPath")
        query.toSortedMap().forEach { (name, value) -> builder.addQueryParameter(name, value) }
        val url = builder.build()
        // Locale.US keeps day and month names in English, and the same string goes into both the
        // Date header and the signature.
        val httpDate = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date())
        val allMetadata = metadata.toMutableMap()
        // Adding the token to the metadata means it is both signed as a canonical header and sent.
        credential.securityToken?.takeIf { it.isNotBlank() }?.let { allMetadata["x-oss-security-token"] = it }
        val canonicalHeaders = allMetadata.toSortedMap().entries.joinToString("") { (name, value) -> "${name.lowercase()}:${value.trim()}\n" }
        // Parameters are sorted by name, and a parameter with a null value is written as its bare
        // name.
        val canonicalQuery = query.toSortedMap().entries.joinToString("&") { (name, value) -> if (value == null) name else "$name=$value" }
        // This uses the raw path, not the encoded one. Bucket b, path a/c.m4a and query partNumber
        // 3 with uploadId u give /b/a/c.m4a?partNumber=3&uploadId=u.
        val canonicalResource = "/${credential.bucketName}/${credential.ossPath}" + if (query.isEmpty()) "" else "?$canonicalQuery"
        val contentType = body?.contentType()?.toString().orEmpty()
        // String to sign for the header signature: HMAC-SHA1 with the access key secret, Base64-encoded
        val toSign = "$method\n$md5\n$contentType\n$httpDate\n$canonicalHeaders$canonicalResource"
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(credential.accessKeySecret.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        val signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toByteArray(Charsets.UTF_8)))
        return Request.Builder().url(url).method(method, body).header("Date", httpDate).header("Authorization", "OSS ${credential.accessKeyId}:$signature").also { builder ->
            if (contentType.isNotBlank()) builder.header("Content-Type", contentType)
            if (md5.isNotBlank()) builder.header("Content-MD5", md5)
            allMetadata.forEach { (name, value) -> builder.header(name, value) }
        }.build()
    }

    private fun successfulBody(response: Response): String {
        // The body is read before the status check so that a failure's XML Code can be reported. A
        // non-XML or unparsable body yields HttpError.
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            val code = if (body.trimStart().startsWith("<")) {
                runCatching { parseXml(body).value("Code") }.getOrNull().orEmpty()
            } else ""
            throw OssUploadException(response.code, code.ifBlank { "HttpError" })
        }
        return body
    }

    private fun parseXml(value: String): Document {
        // Oversized documents and any DOCTYPE or ENTITY declaration are rejected before parsing
        check(value.length <= 256 * 1024 && !Regex("<!\\s*(DOCTYPE|ENTITY)", RegexOption.IGNORE_CASE).containsMatchIn(value)) { "" }
        val factory = DocumentBuilderFactory.newInstance().apply {
            // Namespace awareness is needed for the localName checks and for the wildcard lookup
            // in value.
            isNamespaceAware = true
            isExpandEntityReferences = false
        }
        return factory.newDocumentBuilder().parse(value.byteInputStream())
    }

    /**
     * Returns the text of the first element with this local name anywhere in the document, in any
     * namespace, or an empty string if there is none.
     */
    private fun Document.value(name: String): String =
        getElementsByTagNameNS("*", name).item(0)?.textContent.orEmpty()
}
