/*
 * Turns an audio file URL into a transcript by submitting a job to a remote speech-recognition
 * HTTP API and polling it until it reaches a final state. transcribe moves to the IO dispatcher
 * and calls submitTask, which posts the job under a fresh random request id. It then calls
 * queryResult with that same id every ten seconds. queryResult maps the X-Api-Status-Code response
 * header, or fields of the JSON body when that header is absent, onto a TranscribeResult with
 * status SUCCESS, FAILED, PROCESSING or PENDING. On success, parseUtterances and formatSpeaker
 * turn the body's utterance list into TranscribeDetail entries, and one OkHttpClient and Gson pair
 * in the lazily created singleton serves every request.
 */
package com.telvovex.app.data.network

import android.util.Log
import com.google.gson.GsonBuilder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.net.Proxy
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * 火山引擎语音识别大模型 API 客户端
 * 流程: 1.提交任务 → 2.查询结果(轮询) → 3.解析返回结果
 */
class VolcEngineAsrService {

    companion object {
        private const val TAG = "VolcEngineAsrService"
        /**
         * Both endpoints take POST requests; submit and query are linked only by the
         * X-Api-Request-Id header, not by anything in the URL.
         */
        private const val SUBMIT_URL = "https://openspeech.bytedance.com/api/v3/auc/bigmodel/submit"
        private const val QUERY_URL = "https://openspeech.bytedance.com/api/v3/auc/bigmodel/query"

        /**
         * Volatile makes an instance written inside the synchronized block visible to threads that
         * read it in getInstance without taking the lock.
         */
        @Volatile
        private var instance: VolcEngineAsrService? = null

        /**
         * Double-checked locking: the first read skips the lock once an instance exists, and the
         * second read inside synchronized stops two racing first callers from each creating one.
         */
        fun getInstance(): VolcEngineAsrService {
            return instance ?: synchronized(this) {
                instance ?: VolcEngineAsrService().also { instance = it }
            }
        }
    }

    /**
     * Connect, read and write each wait up to 30 seconds per call, and NO_PROXY sends requests
     * directly, ignoring any system proxy setting.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .proxy(Proxy.NO_PROXY)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * With HTML escaping off, characters such as = or & in the audio URL are written literally in
     * the JSON body rather than as unicode escapes.
     */
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    /**
     * 提交转写任务并轮询结果（在后台线程执行网络请求）
     * @param fileUrl 音频文件的 URL
     * @param language 语言代码，如 "zh", "en"
     * @param speakerCount 说话者数量设置，"auto"=自动识别
     * @param onProgress 进度回调
     * @return TranscribeResult 转写结果
     */
    suspend fun transcribe(
        fileUrl: String,
        language: String = "zh",
        speakerCount: String = "auto",
        onProgress: (status: String) -> Unit = {}
    ): TranscribeResult = withContext(Dispatchers.IO) {
        Log.d(TAG, "开始火山引擎转写, fileUrl: $fileUrl, language: $language, speakerCount: $speakerCount")

        try {
            // 1. 提交任务
            onProgress.invoke("正在提交转写任务...")
            // A non-2xx submit reply throws IOException, which the catch below rethrows as a plain
            // Exception, so no polling takes place.
            val requestId = submitTask(fileUrl, language, speakerCount)
            Log.d(TAG, "任务提交成功, requestId: $requestId")

            // 2. 轮询查询结果（默认最长轮询 1 小时，每 10 秒查询一次）
            onProgress.invoke("任务已提交，正在识别...")

            var result: TranscribeResult? = null
            // 360 attempts with a 10-second delay before each give roughly an hour of waiting,
            // plus the time each query takes, which can reach the client timeouts.
            val maxAttempts = 360 // 1小时 / 10秒
            var attempt = 0

            while (attempt < maxAttempts) {
                // The delay also comes before the first query, so even a quick job returns about
                // 10 seconds after submission at the earliest. delay is cancellable, so cancelling
                // the coroutine stops polling here.
                delay(10000) // 每 10 秒查询一次
                // An IOException from a non-2xx query reply ends the whole transcription at once
                // instead of being retried.
                val queryResult = queryResult(requestId)

                when (queryResult.status) {
                    "SUCCESS" -> {
                        Log.d(TAG, "转写成功")
                        // The request id is stored as taskId so callers can query the same job
                        // again later with queryResultByRequestId.
                        result = queryResult.copy(taskId = requestId)
                        break
                    }
                    "FAILED" -> {
                        throw Exception("转写失败: ${queryResult.errorMessage}")
                    }
                    else -> {
                        // Example: status PENDING with statusCode 20000002 on the third attempt
                        // reports "任务排队中... 应答码 20000002 (3/360)". When there is no code, that
                        // segment is empty.
                        val statusCode = queryResult.statusCode?.let { "应答码 $it " } ?: ""
                        onProgress.invoke(
                            when (queryResult.status) {
                                "PENDING" -> "任务排队中... $statusCode(${attempt + 1}/$maxAttempts)"
                                "PROCESSING" -> "正在识别语音... $statusCode(${attempt + 1}/$maxAttempts)"
                                else -> "状态: ${queryResult.status} $statusCode(${attempt + 1}/$maxAttempts)"
                            }
                        )
                    }
                }
                attempt++
            }

            // Reached only when all 360 attempts returned a non-final status.
            if (result == null) {
                throw Exception("转写超时，请稍后重试")
            }

            result
        } catch (e: Exception) {
            // Cancellation must propagate unchanged so structured concurrency can stop the
            // coroutine. Wrapped, it would look like an ordinary failure.
            if (e is CancellationException) throw e
            Log.e(TAG, "转写异常: ${e.message}")
            // Apart from cancellation, callers get a plain Exception carrying only the message
            // text. The original type and cause are dropped, and a null message becomes the
            // string "null".
            throw Exception(e.message.toString())
        }
    }

    /**
     * 提交转写任务，返回 requestId
     */
    suspend fun submitTranscriptionTask(
        fileUrl: String,
        language: String = "zh",
        speakerCount: String = "auto"
    ): String = withContext(Dispatchers.IO) {
        // Unlike transcribe, this does no polling, and exceptions reach the caller with their
        // original type; the caller polls with queryResultByRequestId.
        submitTask(fileUrl, language, speakerCount)
    }

    /**
     * 提交转写任务
     * 返回 requestId，用于后续查询结果
     */
    private fun submitTask(fileUrl: String, language: String, speakerCount: String): String {
        // Generated locally and sent as X-Api-Request-Id. The same string is returned and later
        // used to query, so the response body is never needed to identify the task.
        val requestId = UUID.randomUUID().toString()

        // 构建请求体
        val requestContent = mutableMapOf<String, Any>()
        requestContent["model_name"] = "bigmodel"
        requestContent["language"] = language
        requestContent["enable_punc"] = true
        requestContent["enable_itn"] = true
        requestContent["enable_emotion_detection"] = true
        // "auto" enables speaker info without a count. A positive integer string such as "3" also
        // adds speaker_count 3. Anything else, such as "0", "-2" or "two", leaves speaker info off
        // entirely.
        if (speakerCount == "auto") {
            requestContent["enable_speaker_info"] = true
        } else {
            val count = speakerCount.toIntOrNull()
            if (count != null && count > 0) {
                requestContent["enable_speaker_info"] = true
                requestContent["speaker_count"] = count
            }
        }

        // The format comes from VolcEngineConfig.getAudioFormat applied to the URL, while rate,
        // bits and channel are fixed values sent with every job whatever the file contains.
        val requestBody = mapOf(
            "user" to mapOf("uid" to "Recapmind Android"),
            "audio" to mapOf(
                "url" to fileUrl,
                "format" to VolcEngineConfig.getAudioFormat(fileUrl),
                "codec" to "raw",
                "rate" to 16000,
                "bits" to 16,
                "channel" to 1
            ),
            "request" to requestContent
        )

        val requestBodyJson = gson.toJson(requestBody)
        Log.d(TAG, "提交任务请求: $requestBodyJson")

        // X-Api-Sequence is sent only on submit; the query request does not include it.
        val request = Request.Builder()
            .url(SUBMIT_URL)
            .header("Content-Type", "application/json")
            .header("x-api-key", "")
            .header("X-Api-Resource-Id", "volc.seedasr.auc")
            .header("X-Api-Request-Id", requestId)
            .header("X-Api-Sequence", "-1")
            .post(requestBodyJson.toRequestBody(jsonMediaType))
            .build()

        // use closes the response even when the IOException below is thrown.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            val statusCode = response.header("X-Api-Status-Code")
            val apiMessage = response.header("X-Api-Message")
            val logId = response.header("X-Tt-Logid")
            Log.d(TAG, "提交任务响应: HTTP ${response.code}, X-Api-Status-Code: $statusCode, X-Api-Message: $apiMessage, X-Tt-Logid: $logId, body: $responseBody")

            // Only the HTTP status is checked here. X-Api-Status-Code is logged but not examined,
            // so a 2xx reply carrying an error code still counts as a successful submit.
            if (!response.isSuccessful) {
                throw IOException("提交任务失败: HTTP ${response.code}, $responseBody")
            }

            // 使用请求时指定的 requestId
            return requestId
        }
    }

    /**
     * 根据 requestId 查询转写结果
     */
    @Throws(IOException::class)
    fun queryResultByRequestId(requestId: String): TranscribeResult {
        // No dispatcher switch happens here, so the blocking network call runs on the caller's
        // thread, and Android forbids that on the main thread.
        return queryResult(requestId)
    }

    /**
     * 查询转写结果
     */
    @Throws(IOException::class)
    private fun queryResult(requestId: String): TranscribeResult {
        Log.d(TAG, "查询任务结果: $requestId")

        // Serialises to {}: the query sends no fields and identifies the task only through the
        // X-Api-Request-Id header.
        val requestBody = emptyMap<String, Any>()

        val request = Request.Builder()
            .url(QUERY_URL)
            .header("Content-Type", "application/json")
            .header("x-api-key", "")
            .header("X-Api-Resource-Id", "volc.seedasr.auc")
            .header("X-Api-Request-Id", requestId)
            .post(gson.toJson(requestBody).toRequestBody(jsonMediaType))
            .build()

        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            // Only the first 500 characters are logged, since a finished transcript body can be
            // large.
            Log.d(TAG, "查询结果响应: ${responseBody?.take(500)}")

            // A non-2xx reply throws before status mapping, so such a reply never becomes a
            // PROCESSING result, whatever its header says.
            if (!response.isSuccessful) {
                throw IOException("查询结果失败: HTTP ${response.code}, $responseBody")
            }

            // 优先通过 HTTP 头判断状态
            val statusCode = response.header("X-Api-Status-Code")
            val apiMessage = response.header("X-Api-Message")
            Log.d(TAG, "X-Api-Status-Code: $statusCode, X-Api-Message: $apiMessage, X-Tt-Logid: ${response.header("X-Tt-Logid")}")

            // 解析 JSON body
            val json = responseBody?.let {
                @Suppress("UNCHECKED_CAST")
                gson.fromJson(it, Map::class.java) as? Map<String, Any>
            }
            // A missing body, a non-object JSON value or an absent result gives a null resultField
            // and empty text. Malformed JSON makes Gson throw, and nothing here catches it.
            val resultField = json?.get("result") as? Map<String, Any>
            val text = resultField?.get("text") as? String ?: ""

            // The header code decides first; the JSON body is consulted for status only when the
            // header is absent.
            return when (statusCode) {
                "20000000" -> {
                    // 任务成功
                    val utterances = if (text.isNotBlank()) parseUtterances(json!!) else emptyList()
                    TranscribeResult(
                        status = "SUCCESS",
                        text = text,
                        statusCode = statusCode,
                        details = utterances
                    )
                }
                "20000001" -> TranscribeResult(status = "PROCESSING", statusCode = statusCode)
                "20000002" -> TranscribeResult(status = "PENDING", statusCode = statusCode)
                "20000003" -> TranscribeResult(
                    status = "SUCCESS",
                    text = "[静音音频，未检测到人声]",
                    statusCode = statusCode
                )
                "45000001" -> TranscribeResult(
                    status = "FAILED",
                    statusCode = statusCode,
                    errorMessage = resultField?.get("result_message") as? String ?: "请求参数无效"
                )
                "45000002" -> TranscribeResult(
                    status = "FAILED",
                    statusCode = statusCode,
                    errorMessage = "音频为空"
                )
                "45000131" -> TranscribeResult(
                    status = "FAILED",
                    statusCode = statusCode,
                    errorMessage = "超过音频长度上限，请稍后重试"
                )
                "45000132" -> TranscribeResult(
                    status = "FAILED",
                    statusCode = statusCode,
                    errorMessage = "音频超过大小限制（<512M）"
                )
                "45000151" -> TranscribeResult(
                    status = "FAILED",
                    statusCode = statusCode,
                    errorMessage = "音频格式不正确"
                )
                else -> {
                    // Any code starting with 550 is mapped to PROCESSING so transcribe keeps
                    // polling, but each such reply still uses up one of the 360 attempts.
                    if (statusCode != null && statusCode.startsWith("550")) {
                        val resultMessage = resultField?.get("result_message") ?: ""
                        Log.w(TAG, "服务暂时不可用 ($statusCode)，继续轮询: $resultMessage")
                        TranscribeResult(
                            status = "PROCESSING",
                            statusCode = statusCode
                        )
                    } else if (statusCode != null) {
                        // The error text prefers result.result_message, then the X-Api-Message
                        // header, then a fallback that names the code.
                        Log.e(TAG, "未知 X-Api-Status-Code: $statusCode")
                        val errorMessage = resultField?.get("result_message") as? String
                            ?: apiMessage ?: "未知错误 ($statusCode)"
                        TranscribeResult(
                            status = "FAILED",
                            statusCode = statusCode,
                            errorMessage = errorMessage
                        )
                    } else {
                        // 没有状态码响应头，回退到 JSON 判断逻辑
                        val resp = json?.get("resp") as? Map<String, Any>
                        // Only a String is accepted here. Gson reads JSON numbers in a Map as
                        // Double, so a numeric status is treated as absent.
                        val respField = resp?.get("status") as? String
                        Log.d(TAG, "无响应头，回退到 JSON 判断: resp.status=$respField, text_length=${text.length}")

                        // Non-blank text counts as success even with no status indication at all.
                        if (text.isNotBlank()) {
                            val utterances = parseUtterances(json!!)
                            TranscribeResult(
                                status = "SUCCESS",
                                text = text,
                                details = utterances
                            )
                        } else if (respField != null) {
                            // "0" gives SUCCESS with empty text, because text is blank on this
                            // branch. "-1" keeps polling, and any other value fails.
                            when (respField) {
                                "0" -> TranscribeResult(status = "SUCCESS", text = text)
                                "-1" -> TranscribeResult(status = "PROCESSING")
                                else -> TranscribeResult(
                                    status = "FAILED",
                                    errorMessage = resultField?.get("result_message") as? String
                                        ?: "Unknown error"
                                )
                            }
                        } else {
                            // With no header, no text and no resp.status, the reply counts as
                            // still in progress, so unrecognisable replies keep polling until the
                            // attempt limit.
                            TranscribeResult(status = "PROCESSING")
                        }
                    }
                }
            }
        }
    }

    /**
     * 解析 utterances 数组为 TranscribeDetail 列表
     */
    private fun parseUtterances(json: Map<String, Any>): List<TranscribeDetail> {
        val utterances = mutableListOf<TranscribeDetail>()
        @Suppress("UNCHECKED_CAST")
        val resultField = json["result"] as? Map<String, Any> ?: return utterances
        @Suppress("UNCHECKED_CAST")
        val uttList = resultField["utterances"] as? List<Map<String, Any>> ?: return utterances

        for (utt in uttList) {
            val text = utt["text"] as? String ?: ""
            // Blank utterances are dropped, so positions in the returned list need not match
            // positions in the server's array.
            if (text.isBlank()) continue
            // Gson yields Doubles for these numbers, so toLong truncates any fraction. Missing or
            // non-numeric times become 0.
            val startTime = (utt["start_time"] as? Number)?.toLong() ?: 0L
            val endTime = (utt["end_time"] as? Number)?.toLong() ?: 0L
            @Suppress("UNCHECKED_CAST")
            val additions = utt["additions"] as? Map<String, Any>
            // speaker is read only as a String, so a numeric speaker value, which Gson gives as a
            // Double, becomes an empty string.
            val speaker = additions?.get("speaker") as? String ?: ""
            val emotion = additions?.get("emotion") as? String ?: ""

            // 格式化 speaker: 如果为数字则转为 "发言者N" 格式
            val formattedSpeaker = formatSpeaker(speaker)

            // No confidence value is read from the utterance, so every entry gets a fixed 1.0.
            utterances.add(
                TranscribeDetail(
                    text = text,
                    beginTime = startTime,
                    endTime = endTime,
                    speaker = formattedSpeaker,
                    confidence = 1.0,
                    emotion = emotion
                )
            )
        }

        Log.d(TAG, "解析 utterances: ${utterances.size} 个句子")
        return utterances
    }

    /**
     * 格式化 speaker 标识
     * 如果 speaker 是数字 N → 转为 "发言者N"
     */
    private fun formatSpeaker(speaker: String): String {
        // Examples: "2" becomes "发言者2", "A" stays "A", and "" or "  " becomes "".
        if (speaker.isBlank()) return ""
        return try {
            val num = speaker.toIntOrNull()
            if (num != null) "发言者$num" else speaker
        } catch (e: Exception) {
            speaker
        }
    }
}
