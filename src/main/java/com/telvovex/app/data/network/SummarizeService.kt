/*
 * Sends transcript text to a streaming chat-completions endpoint over OkHttp, either to clean it
 * up with a fixed instruction prompt or to summarise it with a caller-supplied prompt, and returns
 * the joined reply. Both suspend functions follow the same path: they cut the input to 15000
 * characters, build a system-plus-user message pair, serialize it with the shared Gson, then make
 * up to three calls that read server-sent-event lines and append each first-choice delta.
 * Non-success HTTP codes go through parseErrorMessage, and those codes, I/O errors and blank
 * results all lead to another attempt after 2 s and then 4 s. The last error is rethrown. One
 * client and one Gson are shared by every caller through the lazily created singleton.
 */
package com.telvovex.app.data.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 录音文本精修与总结服务
 * 基于 OkHttp 直接调用
 */
class SummarizeService {

    /**
     * OkHttp applies the read timeout to each read on the socket, so a long streamed reply can run
     * past 120 s as long as chunks keep arriving.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    companion object {
        private const val TAG = "SummarizeService"
        // Volatile plus the second null check inside synchronized ensure concurrent first calls
        // still create just one instance and see it fully built.
        @Volatile
        private var instance: SummarizeService? = null

        fun getInstance(): SummarizeService {
            return instance ?: synchronized(this) {
                instance ?: SummarizeService().also { instance = it }
            }
        }
    }

    /**
     * 精修 STT 转写文本（大模型清洗）
     * @param rawText 原始 STT 转写文本
     * @param model 模型名称，默认 deepseek-v4-flash
     * @return 精修后的文本
     */
    suspend fun refineText(
        rawText: String,
        model: String = "deepseek-v4-flash"
    ): String = withContext(Dispatchers.IO) {
        // 文本截断保护
        val truncatedRawText = if (rawText.length > 15000) {
            Log.w(TAG, "精修文本过长 (${rawText.length} 字符)，截断至 15000 字符")
            // Example: a 20000-character input keeps characters 0 to 14999, then the marker is
            // appended, so the model is told the text was cut.
            rawText.substring(0, 15000) + "\n\n[文本已截断...]"
        } else {
            rawText
        }

        // 系统提示词：用于语音转写文本精修
        val systemPrompt = """你是一个专业的语音文本整理助手。请把下面的口语化语音转写文本整理通顺，修正语序，合并碎句，不增删语义，不编造内容，输出干净文本。要求：1)去掉时间戳、杂音标记、语气词（嗯、啊、呃、那个、然后等），删除重复卡顿句和寒暄句（好的、没问题、嗯嗯等），合并过短的碎句。2)保留发言者标记（如'发言者1:'、'发言者2:'），保留关键数据、日期、金额、专有名词。3)区分事实陈述和主观观点，不改变原意。4)修正口误、重复、病句，输出通顺的书面语。"""

        val messages = listOf(
            Message(
                role = "system",
                content = listOf(ContentItem(text = systemPrompt))
            ),
            Message(
                role = "user",
                content = listOf(ContentItem(text = truncatedRawText))
            )
        )

        // A GsonBuilder without serializeNulls drops null fields, so for models whose name starts
        // with the checked prefix, result_format and enable_thinking are left out of the JSON
        // entirely. Only the other models receive result_format "message".
        val requestBody = ChatCompletionRequest(
            model = model,
            messages = messages,
            stream = true,
            top_p = 0.8,
            temperature = 0.3,
            enable_thinking = null,
            result_format = if (model.startsWith("deepseek")) null else "message",
            thinking = Thinking("enabled")
        )

        val jsonString = gson.toJson(requestBody)

        val baseUrl = "https://api.deepseek.com/chat/completions"
        val apiKey = ""

        Log.d(TAG, "[精修] 请求URL: $baseUrl, 模型: $model")

        val request = Request.Builder()
            .url(baseUrl)
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .post(jsonString.toRequestBody(jsonMediaType))
            .build()

        // 文本精修：最多尝试 3 次，间隔 2/4 秒
        val maxRetries = 3
        var lastException: Exception? = null

        // The same immutable Request is reused, but a new Call is made on each attempt because an
        // OkHttp Call can execute only once.
        repeat(maxRetries) { attempt ->
            try {
                // use closes the response on every exit, including the throws below, so the
                // connection is released before the next attempt.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        val errorBody = response.body?.string()
                        val errorMsg = parseErrorMessage(errorBody, response.code)
                        // This throw is caught by the catch below, so HTTP errors are retried the
                        // same way as network failures.
                        throw Exception(errorMsg)
                    }

                    // 解析流式响应
                    val contentBuilder = StringBuilder()
                    response.body?.source()?.use { source ->
                        while (!source.exhausted()) {
                            val line = source.readUtf8Line() ?: break
                            // Blank separator lines and other SSE fields are skipped, and
                            // substring(6) strips the prefix, e.g. "data: {…}" becomes "{…}".
                            if (!line.startsWith("data: ")) continue
                            val data = line.substring(6).trim()
                            // The [DONE] sentinel ends reading even if the source is not yet
                            // exhausted.
                            if (data == "[DONE]") break
                            // A chunk that fails to parse is only logged, so one bad line does not
                            // fail the attempt but its text is lost from the result.
                            runCatching {
                                val chatResp = gson.fromJson(data, ChatCompletionResponse::class.java)
                                val chunk = chatResp.choices.firstOrNull()?.delta?.content
                                // Null and empty deltas are not appended; whitespace-only
                                // chunks such as a newline or space are kept.
                                if (!chunk.isNullOrEmpty()) {
                                    contentBuilder.append(chunk)
                                }
                            }.onFailure { e ->
                                Log.w(TAG, "解析 SSE chunk 失败: ${e.message}")
                            }
                        }
                    }
                    val content = contentBuilder.toString()

                    // Whitespace-only output counts as empty, so it uses up an attempt and
                    // triggers a retry.
                    if (content.isBlank()) {
                        throw Exception("精修 API 返回空结果")
                    }

                    Log.d(TAG, "文本精修成功，长度: ${content.length}")
                    // Returning from inside use and repeat leaves the whole withContext block at
                    // once, which ends the retry loop.
                    return@withContext content
                }
            } catch (e: Exception) {
                lastException = e
                if (attempt < maxRetries - 1) {
                    // Attempt 0 waits 2000 ms and attempt 1 waits 4000 ms. Attempt 2 skips the
                    // wait because the loop ends.
                    kotlinx.coroutines.delay((attempt + 1) * 2000L)
                }
            }
        }
        // Every attempt either returns or sets lastException, so the fallback message is reached
        // only if lastException is still null.
        throw lastException ?: Exception("文本精修失败，请稍后重试")
    }

    /**
     * 生成录音总结（流式调用）
     * @param transcriptText 转写文本
     * @param systemPrompt 系统提示词（角色定义）
     * @param model 模型名称，默认 deepseek-v4-flash
     * @return 总结文本
     */
    suspend fun generateSummary(
        transcriptText: String,
        systemPrompt: String,
        model: String = "deepseek-v4-flash"
    ): String = withContext(Dispatchers.IO) {
        // 文本截断保护（15000 字符）
        val truncatedTranscript = if (transcriptText.length > 15000) {
            Log.w(TAG, "转写文本过长 (${transcriptText.length} 字符)，截断至 15000 字符")
            transcriptText.substring(0, 15000) + "\n\n[文本已截断...]"
        } else {
            transcriptText
        }

        // 根据模型选择 API 端点
        val baseUrl = if (model.startsWith("deepseek")) "https://api.deepseek.com/chat/completions" else "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions"
        val apiKey = ""

        val messages = listOf(
            Message(
                role = "system",
                content = listOf(ContentItem(text = systemPrompt))
            ),
            Message(
                role = "user",
                content = listOf(ContentItem(text = truncatedTranscript))
            )
        )

        // 流式调用，使用 SSE 增量获取
        val requestBody = ChatCompletionRequest(
            model = model,
            messages = messages,
            stream = true,
            top_p = 0.8,
            temperature = 0.5,
            enable_thinking = if (model.startsWith("deepseek")) null else false,
            result_format = if (model.startsWith("deepseek")) null else "message",
            thinking = Thinking("enabled")
        )

        // Unlike refineText, models without the checked prefix get enable_thinking=false written
        // into the JSON. Temperature is also 0.5 here instead of 0.3.
        val jsonString = gson.toJson(requestBody)

        Log.d(TAG, "[总结] 请求URL: $baseUrl, 模型: $model")
        // Only the first 500 characters of the body go to the log, and these include the start of
        // the prompts.
        Log.d(TAG, "请求体: ${jsonString.take(500)}...")

        val request = Request.Builder()
            .url(baseUrl)
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .post(jsonString.toRequestBody(jsonMediaType))
            .build()

        // 最多尝试 3 次，间隔 2/4 秒
        val maxRetries = 3
        var lastException: Exception? = null

        repeat(maxRetries) { attempt ->
            try {
                // attempt is zero-based, so the log shows 1/3, 2/3, 3/3.
                Log.d(TAG, "发送请求 (尝试 ${attempt + 1}/$maxRetries)...")

                // 流式响应处理：逐行读取 SSE，拼接所有 content delta
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        val errorBody = response.body?.string()
                        val errorMsg = parseErrorMessage(errorBody, response.code)
                        Log.e(TAG, "请求失败: $errorMsg")
                        throw Exception(errorMsg)
                    }

                    // 解析流式响应
                    val contentBuilder = StringBuilder()
                    // This uses the same SSE parsing as refineText: only "data: " lines, a stop at
                    // [DONE], and chunks that fail to parse are skipped.
                    response.body?.source()?.use { source ->
                        while (!source.exhausted()) {
                            val line = source.readUtf8Line() ?: break
                            if (!line.startsWith("data: ")) continue
                            val data = line.substring(6).trim()
                            if (data == "[DONE]") break
                            runCatching {
                                val chatResp = gson.fromJson(data, ChatCompletionResponse::class.java)
                                val chunk = chatResp.choices.firstOrNull()?.delta?.content
                                if (!chunk.isNullOrEmpty()) {
                                    contentBuilder.append(chunk)
                                }
                            }.onFailure { e ->
                                Log.w(TAG, "解析 SSE chunk 失败: ${e.message}")
                            }
                        }
                    }
                    val content = contentBuilder.toString()

                    // A stream that ends without any usable delta ends here too, and the next
                    // attempt is made.
                    if (content.isBlank()) {
                        throw Exception("API 返回空结果")
                    }

                    Log.d(TAG, "总结生成成功（流式），长度: ${content.length}")
                    return@withContext content
                }
            } catch (e: Exception) {
                lastException = e
                // Each failure is logged with its attempt number before the backoff. Only the last
                // exception reaches the caller.
                Log.w(TAG, "请求失败 (尝试 ${attempt + 1}/$maxRetries): ${e.message}")
                if (attempt < maxRetries - 1) {
                    // 线性退避：2s, 4s
                    kotlinx.coroutines.delay((attempt + 1) * 2000L)
                }
            }
        }

        throw lastException ?: Exception("生成总结失败，请稍后重试")
    }

    /**
     * 解析错误响应为提示信息
     */
    private fun parseErrorMessage(responseBody: String?, httpCode: Int): String {
        // The body is expected to hold an error object with a message field. If the body is null,
        // cannot be parsed, or lacks either field, the result is "HTTP <code>". For example, an
        // empty 401 body makes fromJson return null, the .error access then throws, and the catch
        // returns "HTTP 401".
        return try {
            if (responseBody != null) {
                val errorResp = gson.fromJson(responseBody, ErrorResponse::class.java)
                errorResp.error?.message ?: "HTTP $httpCode"
            } else {
                "HTTP $httpCode"
            }
        } catch (e: Exception) {
            "HTTP $httpCode"
        }
    }
}
