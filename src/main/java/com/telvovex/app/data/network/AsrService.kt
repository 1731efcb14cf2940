/*
 * Sends audio file URLs to a remote speech-recognition service as asynchronous tasks, polls each
 * task until it ends, and turns the downloaded result JSON into a TranscribeResult with full text
 * and per-sentence details. transcribe runs the whole path on the IO dispatcher:
 * createTranscriptionTask posts the job and yields a task id, queryTranscriptionStatus is called
 * every 15 seconds, and on success fetchDetailedResult downloads and parses the transcript.
 * submitTranscriptionTask, queryTranscriptionStatusById and fetchDetailedResultById expose the
 * same steps one by one, so a caller can drive the polling itself. parseErrorMessage turns error
 * bodies from the submit and query calls into readable messages.
 */
package com.telvovex.app.data.network

import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Holds no mutable state apart from the lazily created singleton, so callers share one HTTP client
 * and one Gson instance.
 */
class AsrService {
    companion object {
        private const val TAG = "AsrService"
        @Volatile
        private var instance: AsrService? = null
        
        fun getInstance(): AsrService {
            return instance ?: synchronized(this) {
                instance ?: AsrService().also { instance = it }
            }
        }
    }

    /**
     * Proxy.NO_PROXY sends these calls directly and ignores any system proxy. The 30-second limits
     * apply to the submit and query calls only, because fetchDetailedResult opens its own
     * HttpURLConnection.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .proxy(Proxy.NO_PROXY)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val gson = GsonBuilder()
        .disableHtmlEscaping()
        .create()

    /**
     * Blocking calls run on Dispatchers.IO. onProgress is called from that IO thread, so a UI
     * caller must switch threads itself before touching views.
     */
    suspend fun transcribe(
        fileUrl: String,
        model: String = "volcengine_doubao_2_0",
        language: String? = null,
        vocabularyId: String = "",
        onProgress: (String) -> Unit = {}
    ): TranscribeResult = withContext(Dispatchers.IO) {
        Log.d(TAG, "开始转写, fileUrl: $fileUrl, model: $model, vocabularyId: $vocabularyId")

        try {
            onProgress("正在提交转写任务...")
            val taskId = createTranscriptionTask(fileUrl, model, language, vocabularyId)
            Log.d(TAG, "任务创建成功, taskId: $taskId")

            onProgress("任务已提交，正在识别...")

            var result: TranscribeResult? = null
            var attempt = 0
            // With a 15-second delay before each query, 300 attempts cap the wait at 4500 seconds,
            // which is 75 minutes, before the timeout exception.
            val maxAttempts = 300

            // Poll the task every 15 seconds until it finishes or the attempts run out
            while (result == null && attempt < maxAttempts) {
                // The delay comes before the query, so the first status check happens 15 seconds
                // after submission. delay is cancellable, so cancelling the coroutine stops the
                // polling here.
                delay(15000)
                attempt++

                val status = queryTranscriptionStatus(taskId)
                when (status.status) {
                    "SUCCEEDED" -> {
                        Log.d(TAG, "转写成功, 结果URL: ${status.resultUrl.take(60)}...")
                        result = if (status.resultUrl.isNotBlank()) {
                            // If the download or parsing fails, fetchDetailedResult throws and the
                            // transcription fails. taskId is copied in because the status result
                            // does not carry it.
                            fetchDetailedResult(status).copy(taskId = taskId)
                        } else {
                            // A success without a result URL ends polling with empty text and no
                            // details, but still keeps the reported duration.
                            TranscribeResult(status = "SUCCEEDED", text = "", duration = status.duration, taskId = taskId)
                        }
                    }
                    "FAILED" -> throw Exception("转写失败: ${status.errorMessage}")
                    "RUNNING" -> onProgress("正在识别语音... ($attempt/$maxAttempts)")
                    "PENDING" -> onProgress("任务排队中... ($attempt/$maxAttempts)")
                    else -> onProgress("状态: ${status.status} ($attempt/$maxAttempts)")
                }
            }

            // The loop exits either with a result or after maxAttempts. A null result at that
            // point means every query came back PENDING, RUNNING or another non-final status.
            result ?: throw Exception("转写超时，请稍后重试")
        } catch (e: CancellationException) {
            // Cancellation is rethrown untouched so the coroutine actually stops, rather than
            // being wrapped into the plain Exception below.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "转写异常: ${e.message}")
            // Apart from cancellation, every failure leaves as a plain Exception that carries only
            // the message, so callers cannot tell IOException apart from a task failure or a
            // timeout. A null message becomes the text "null".
            throw Exception(e.message.toString())
        }
    }

    /**
     * Only submits the task and returns its id. Polling is then up to the caller, through
     * queryTranscriptionStatusById.
     */
    suspend fun submitTranscriptionTask(
        fileUrl: String,
        model: String = "volcengine_doubao_2_0",
        language: String? = null,
        vocabularyId: String = ""
    ): String = withContext(Dispatchers.IO) {
        createTranscriptionTask(fileUrl, model, language, vocabularyId)
    }

    private fun createTranscriptionTask(
        fileUrl: String,
        model: String,
        language: String?,
        vocabularyId: String
    ): String {
        val requestBody = mutableMapOf<String, Any>()
        requestBody["model"] = model

        // fun-asr and paraformer-v2 take a list of files, other models a single file
        val input = mutableMapOf<String, Any>()
        if (model.startsWith("fun-asr") || model.startsWith("paraformer-v2")) {
            input["file_urls"] = listOf(fileUrl)
        } else {
            input["file_url"] = fileUrl
        }
        requestBody["input"] = input

        val parameters = mutableMapOf<String, Any>()
        // fun-asr models always get language_hints, defaulting to ["zh"]. paraformer-v2 models get
        // hints only when a language is given. Every other model, the default one included, gets
        // enable_itn=false, enable_words=true and a singular "language" key.
        if (model.startsWith("fun-asr")) {
            parameters["diarization_enabled"] = true
            parameters["language_hints"] = if (!language.isNullOrBlank()) listOf(language) else listOf("zh")
        } else if (model.startsWith("paraformer-v2")) {
            parameters["diarization_enabled"] = true
            if (!language.isNullOrBlank()) {
                parameters["language_hints"] = listOf(language)
            }
        } else {
            parameters["enable_itn"] = false
            parameters["enable_words"] = true
            if (!language.isNullOrBlank()) {
                parameters["language"] = language
            }
        }
        // A vocabulary id is attached for every model family, but only when it is not blank.
        if (vocabularyId.isNotBlank()) {
            parameters["vocabulary_id"] = vocabularyId
        }
        requestBody["parameters"] = parameters

        val requestBodyJson = gson.toJson(requestBody)
        Log.d(TAG, "请求体: $requestBodyJson")

        val request = Request.Builder()
            .url("https://dashscope.aliyuncs.com/api/v1/services/audio/asr/transcription")
            .header("Authorization", "Bearer ")
            .header("Content-Type", "application/json")
            .header("X-DashScope-Async", "enable")
            .post(requestBodyJson.toRequestBody(jsonMediaType))
            .build()

        // execute() blocks the calling thread. use closes the response, and the body is read once
        // into bodyStr so it can be both logged and parsed.
        client.newCall(request).execute().use { response ->
            val bodyStr = response.body?.string()
            Log.d(TAG, "提交任务响应: $bodyStr")

            // Any non-2xx code becomes an IOException carrying the text from parseErrorMessage.
            if (!response.isSuccessful) {
                val errorMsg = parseErrorMessage(bodyStr, response.code)
                throw IOException(errorMsg)
            }

            @Suppress("UNCHECKED_CAST")
            val json = bodyStr?.let { gson.fromJson(it, Map::class.java) as? Map<*, *> } ?: throw IOException("Empty response")

            // Even a 2xx body counts as a failure if it has an "error" key.
            if (json.containsKey("error")) {
                val error = json["error"] as? Map<*, *>
                val errorMsg = error?.get("message") ?: "Unknown error"
                throw IOException("API Error: $errorMsg")
            }

            val output = json["output"] as? Map<*, *> ?: throw IOException("Output not found")
            // A missing, non-string or blank task id is rejected, so callers never poll with an
            // empty id.
            val taskId = (output["task_id"] as? String)?.takeIf { it.isNotBlank() } ?: throw IOException("Task ID not found")

            return taskId
        }
    }

    /**
     * These wrappers do not switch dispatchers. Like the methods they call, they block, and
     * Android rejects network calls on the main thread.
     */
    @Throws(IOException::class)
    fun queryTranscriptionStatusById(taskId: String): TranscribeResult {
        return queryTranscriptionStatus(taskId)
    }

    fun fetchDetailedResultById(baseResult: TranscribeResult): TranscribeResult {
        return fetchDetailedResult(baseResult)
    }

    @Throws(IOException::class)
    fun queryTranscriptionStatus(taskId: String): TranscribeResult {
        Log.d(TAG, "查询任务状态: $taskId")

        val request = Request.Builder()
            .url("https://dashscope.aliyuncs.com/api/v1/tasks/$taskId")
            .header("Authorization", "Bearer ")
            .header("X-DashScope-Async", "enable")
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            val bodyStr = response.body?.string()
            Log.d(TAG, "任务状态响应: $bodyStr")

            if (!response.isSuccessful) {
                val errorMsg = parseErrorMessage(bodyStr, response.code)
                throw IOException(errorMsg)
            }

            @Suppress("UNCHECKED_CAST")
            val json = gson.fromJson<Map<String, Any>>(bodyStr, object : TypeToken<Map<String, Any>>() {}.type)
            val output = json["output"] as? Map<*, *> ?: throw IOException("Output not found")
            // A missing status becomes "UNKNOWN". transcribe reports it as progress and keeps
            // polling.
            val status = output["task_status"] as? String ?: "UNKNOWN"

            if (status == "SUCCEEDED") {
                val resultObj = output["result"] as? Map<*, *>
                var resultUrl = resultObj?.get("transcription_url") as? String ?: ""

                // Multi-file tasks report the URL per subtask in "results"
                val results = output["results"] as? List<*>
                // "results" is consulted only when result.transcription_url is blank, and only its
                // first entry is read.
                if (resultUrl.isBlank() && results != null && results.isNotEmpty()) {
                    val result = results[0] as Map<*, *>
                    resultUrl = result["transcription_url"] as? String ?: ""

                    // A failed first subtask turns a SUCCEEDED task into FAILED. The error text is
                    // taken from message, then code, then "Unknown error".
                    if (result["subtask_status"] == "FAILED") {
                        val errorMsg = result["message"] as? String ?: result["code"] as? String ?: "Unknown error"
                        return TranscribeResult(status = "FAILED", errorMessage = errorMsg)
                    }
                }

                val usage = json["usage"] as? Map<*, *>
                // Gson stores untyped JSON numbers as Double, so toInt truncates: 12.8 seconds
                // becomes 12. A missing usage block gives 0.
                val durationSeconds = (usage?.get("seconds") as? Number)?.toInt() ?: 0

                Log.d(TAG, "任务成功，结果URL: ${resultUrl.take(50)}...")
                Log.d(TAG, "音频时长: $durationSeconds 秒")

                return TranscribeResult(
                    status = status,
                    text = "",
                    duration = durationSeconds,
                    resultUrl = resultUrl
                )
            } else if (status == "FAILED") {
                // The error text is taken from error_message, then error, then "Unknown error".
                val errorMsg = output["error_message"] as? String ?: output["error"] as? String ?: "Unknown error"
                return TranscribeResult(status = status, errorMessage = errorMsg)
            }

            // PENDING, RUNNING and any other status come back with only the status set.
            return TranscribeResult(status = status)
        }
    }

    fun fetchDetailedResult(baseResult: TranscribeResult): TranscribeResult {
        val url = baseResult.resultUrl
        // With no URL there is nothing to download, so the input is returned unchanged.
        if (url.isBlank()) return baseResult

        try {
            Log.d(TAG, "获取详细结果: ${url.take(60)}...")

            // This uses HttpURLConnection rather than the OkHttp client, so NO_PROXY and the
            // client timeouts do not apply. The timeouts are set separately below, in
            // milliseconds.
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            // For an HTTP error status, getInputStream throws IOException. The finally block
            // disconnects either way.
            val responseStr = try {
                connection.connect()

                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                reader.use { it.readText() }
            } finally {
                connection.disconnect()
            }

            Log.d(TAG, "详细结果响应: ${responseStr.take(200)}...")

            @Suppress("UNCHECKED_CAST")
            val json = gson.fromJson<Map<String, Any>>(responseStr, object : TypeToken<Map<String, Any>>() {}.type)

            val details = mutableListOf<TranscribeDetail>()
            var text = ""

            val transcripts = json["transcripts"] as? List<*>
            if (transcripts != null && transcripts.isNotEmpty()) {
                // Each transcript is treated as one channel. Channel texts are joined with
                // newlines, so "a" and "b" give "a\nb".
                for (i in 0 until transcripts.size) {
                    val transcript = transcripts[i] as Map<*, *>
                    val channelId = (transcript["channel_id"] as? Number)?.toInt() ?: 0
                    val channelText = transcript["text"] as? String ?: ""
                    if (text.isNotEmpty()) text += "\n"
                    text += channelText

                    val sentences = transcript["sentences"] as? List<*>
                    if (sentences != null) {
                        for (j in 0 until sentences.size) {
                            // A non-map sentence throws ClassCastException, which reaches the
                            // catch below. A numeric speaker_id arrives as a Double, for example
                            // 1.0, and is formatted as SPEAKER_01. A sentence with no id keys on
                            // channel 2 becomes CHANNEL_2.
                            val sent = sentences[j] as Map<*, *>
                            // Numeric speaker ids become SPEAKER_XX; otherwise fall back to other keys, then the channel
                            val spk = when (val speakerId = sent["speaker_id"]) {
                                is String -> speakerId
                                is Number -> "SPEAKER_${String.format("%02d", speakerId.toInt())}"
                                else -> sent["speaker"] as? String ?: sent["spk_id"] as? String ?: "CHANNEL_$channelId"
                            }
                            details.add(TranscribeDetail(
                                text = sent["text"] as? String ?: "",
                                beginTime = (sent["begin_time"] as? Number)?.toLong() ?: 0L,
                                endTime = (sent["end_time"] as? Number)?.toLong() ?: 0L,
                                speaker = spk,
                                confidence = (sent["confidence"] as? Number)?.toDouble() ?: 1.0
                            ))
                        }
                    }
                }
            }

            // Flat layout without "transcripts"
            if (details.isEmpty()) {
                // A top-level "text" wins. If it is absent, the newline-joined channel text built
                // above is kept.
                text = json["text"] as? String ?: text
                val sentences = json["sentences"] as? List<*>
                if (sentences != null) {
                    for (i in 0 until sentences.size) {
                        val sent = sentences[i] as Map<*, *>
                        details.add(TranscribeDetail(
                            text = sent["text"] as? String ?: "",
                            beginTime = (sent["begin_time"] as? Number)?.toLong() ?: 0L,
                            endTime = (sent["end_time"] as? Number)?.toLong() ?: 0L,
                            speaker = sent["speaker_id"] as? String ?: "",
                            confidence = (sent["confidence"] as? Number)?.toDouble() ?: 1.0
                        ))
                    }
                }
            }

            // No sentences at all: wrap the whole text in a single detail spanning the audio
            if (details.isEmpty() && text.isNotEmpty()) {
                // duration is in seconds and the details use milliseconds, so a 42-second file
                // yields one detail from 0 to 42000.
                details.add(TranscribeDetail(text, 0, baseResult.duration * 1000L, "", 1.0))
            }

            Log.d(TAG, "解析完成，文本长度: ${text.length}, 句子数: ${details.size}")
            if (details.isNotEmpty()) {
                Log.d(TAG, "第一个句子的speaker: '${details[0].speaker}', text: ${details[0].text.take(50)}")
            }
            // copy keeps status, duration, resultUrl and taskId from the base result, and replaces
            // only the text and details.
            return baseResult.copy(text = text, details = details)
        } catch (e: Exception) {
            Log.e(TAG, "获取详细结果失败: ${e.message}")
            e.printStackTrace()
            // The original exception is rethrown after logging, so transcribe's catch sees its
            // message.
            throw e
        }
    }

    /**
     * Checks run in a fixed order: the quota-exhaustion code gets a fixed advice text, then a
     * top-level code with message, then a nested error object, then the bare HTTP code. For
     * example, {"code":"X","message":"m"} gives "[X] m".
     */
    private fun parseErrorMessage(responseBody: String?, httpCode: Int): String {
        // Malformed JSON or an unexpected field type is caught, and the result falls back to "HTTP
        // <code>".
        return try {
            // This return leaves the whole function. A missing body cannot be parsed, so only the
            // status code is reported.
            if (responseBody == null) return "HTTP $httpCode"

            @Suppress("UNCHECKED_CAST")
            val json = gson.fromJson(responseBody, Map::class.java) as? Map<String, Any?>
            val errorCode = json?.get("code") as? String ?: ""
            val errorMessage = json?.get("message") as? String ?: ""

            when {
                errorCode == "Throttling.AllocationQuota" -> {
                    "该模型的免费额度已用完，请尝试以下方案：\n\n" +
                    "1. 切换至 qwen3-asr-flash-filetrans 模型（推荐，免费额度充足）\n" +
                    "2. 切换至 FunASR 模型\n" +
                    "3. 登录阿里云百炼控制台充值付费"
                }
                errorCode.isNotBlank() && errorMessage.isNotBlank() -> {
                    "[$errorCode] $errorMessage"
                }
                else -> {
                    // The nested error object is used only when the top level lacks either its
                    // code or its message, and both nested fields must be non-blank to be used.
                    val error = json?.get("error") as? Map<String, Any?>
                    val errCode = error?.get("code") as? String ?: ""
                    val errMsg = error?.get("message") as? String ?: ""
                    if (errCode.isNotBlank() && errMsg.isNotBlank()) {
                        "[$errCode] $errMsg"
                    } else {
                        "HTTP $httpCode"
                    }
                }
            }
        } catch (e: Exception) {
            "HTTP $httpCode"
        }
    }
}
