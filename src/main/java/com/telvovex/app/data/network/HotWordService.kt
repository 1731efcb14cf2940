/*
 * Manages hot-word vocabularies on the DashScope speech-recognition customization endpoint through
 * four suspend calls: create, query, update and delete. Each call builds a nested map with model
 * "speech-biasing" and one input action. It serializes the map with the shared Gson and posts it
 * synchronously with the shared OkHttp client inside Dispatchers.IO. Any non-2xx status becomes an
 * IOException carrying the code and the raw body. Create and query also parse the body as a
 * generic map and throw when the expected output field is absent. The id returned by
 * createVocabulary is what the other three calls take.
 */
package com.telvovex.app.data.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 阿里云 DashScope 热词管理服务
 */
class HotWordService {

    /**
     * One client serves every request, with 30-second connect, read and write timeouts;
     * Proxy.NO_PROXY makes calls bypass any system-configured proxy.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .proxy(Proxy.NO_PROXY)
        .build()

    private val gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .create()

    /**
     * The explicit utf-8 charset makes toRequestBody encode Chinese hot words as UTF-8 bytes.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    companion object {
        private const val TAG = "HotWordService"

        // Volatile ensures that a thread reading a non-null instance outside the lock sees a fully
        // constructed object.
        @Volatile
        private var instance: HotWordService? = null

        // Double-checked locking: the first read skips the lock once the instance exists, and the
        // second check inside synchronized stops two racing threads from both constructing one.
        fun getInstance(): HotWordService {
            return instance ?: synchronized(this) {
                instance ?: HotWordService().also { instance = it }
            }
        }

        private const val BASE_URL = "https://dashscope.aliyuncs.com/api/v1/services/audio/asr/customization"
    }

    /**
     * 创建热词表
     * 
     * API 请求格式:
     * POST https://dashscope.aliyuncs.com/api/v1/services/audio/asr/customization
     * Body:
     * {
     *   "model": "speech-biasing",
     *   "input": {
     *     "action": "create_vocabulary",
     *     "target_model": "...",
     *     "prefix": "itron",
     *     "vocabulary": [
     *       {"text": "热词1", "lang": "zh", ...},
     *       {"text": "hotword2", "lang": "en", ...}
     *     ]
     *   }
     * }
     * 
     * @param name 热词列表名称
     * @param targetModel 目标模型
     * @param words 热词列表
     * @return vocabulary_id
     */
    suspend fun createVocabulary(
        name: String,
        targetModel: String,
        words: List<String>
    ): String = withContext(Dispatchers.IO) {
        // 含中日韩统一汉字的热词标记为 zh，否则为 en
        val vocabulary = words.map { word ->
            val lang = if (word.any { it in '\u4e00'..'\u9fff' }) "zh" else "en"
            // One qualifying character is enough, so "热词" and "3D打印" become zh, while "hello" and
            // text made only of kana become en.
            VocabularyEntry(text = word, lang = lang)
        }

        val requestBody = mapOf(
            "model" to "speech-biasing",
            "input" to mapOf(
                "action" to "create_vocabulary", 
                "target_model" to targetModel,
                "prefix" to "itron", 
                "vocabulary" to vocabulary
            )
        )

        // The nested maps become JSON objects, and the entry list becomes a JSON array under
        // input.vocabulary.
        val jsonBody = gson.toJson(requestBody)
        // The debug log contains the full body, including every hot word.
        Log.d(TAG, "创建词表请求: $jsonBody")

        val request = Request.Builder()
            .url(BASE_URL)
            .header("Authorization", "Bearer ")
            .header("Content-Type", "application/json")
            .post(jsonBody.toRequestBody(jsonMediaType))
            .build()

        // execute() blocks the current thread, which is why each method runs inside
        // withContext(Dispatchers.IO); use closes the response on every path, including the throws
        // below.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            Log.d(TAG, "创建词表响应: $responseBody")

            // The body is read before this status check so that the exception can include the
            // server's error text; isSuccessful means codes 200–299.
            if (!response.isSuccessful) {
                throw IOException("创建词表失败: HTTP ${response.code}, $responseBody")
            }

            // Gson returns a generic map here; a null body or a non-object top level gives null
            // through as?, which falls through to the IOException below.
            @Suppress("UNCHECKED_CAST")
            val responseMap = gson.fromJson(responseBody, Map::class.java) as? Map<String, Any>
            // If output is missing or not a JSON object, neither id key can be read, and the elvis
            // chain throws.
            @Suppress("UNCHECKED_CAST")
            val output = responseMap?.get("output") as? Map<String, Any>
            
            // 尝试 vocabulary_id (snake_case) 或 vocabularyId (camelCase)
            output?.get("vocabulary_id") as? String 
                ?: output?.get("vocabularyId") as? String
                ?: throw IOException("创建词表失败，未返回 vocabulary_id: $responseBody")
        }
    }

    /**
     * 查询词表内容
     * API: query_vocabulary
     * 
     * 响应格式:
     * {
     *   "output": {
     *     "vocabulary": [
     *       {"text": "热词1", ...},
     *       {"text": "hotword2", ...}
     *     ]
     *   }
     * }
     * 
     * @return 词表中的热词文本列表
     */
    suspend fun queryVocabulary(vocabularyId: String): List<String> = withContext(Dispatchers.IO) {
        // Querying sends only the vocabulary id, not a word list.
        val requestBody = mapOf(
            "model" to "speech-biasing",
            "input" to mapOf(
                "action" to "query_vocabulary",
                "vocabulary_id" to vocabularyId
            )
        )

        val jsonBody = gson.toJson(requestBody)
        Log.d(TAG, "查询词表请求: vocabularyId=$vocabularyId")

        val request = Request.Builder()
            .url(BASE_URL)
            .header("Authorization", "Bearer ")
            .header("Content-Type", "application/json")
            .post(jsonBody.toRequestBody(jsonMediaType))
            .build()

        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            Log.d(TAG, "查询词表响应: $responseBody")

            if (!response.isSuccessful) {
                throw IOException("查询词表失败: HTTP ${response.code}, $responseBody")
            }

            @Suppress("UNCHECKED_CAST")
            val responseMap = gson.fromJson(responseBody, Map::class.java) as? Map<String, Any>
            @Suppress("UNCHECKED_CAST")
            val output = responseMap?.get("output") as? Map<String, Any>
            
            // A missing or non-array vocabulary field throws instead of returning an empty list.
            @Suppress("UNCHECKED_CAST")
            val vocabulary = output?.get("vocabulary") as? List<Map<String, Any>>
                ?: throw IOException("查询词表失败，未返回 vocabulary: $responseBody")
            
            // 提取所有热词文本
            vocabulary.map { (it["text"] as? String) ?: "" }.filter { it.isNotBlank() }
        }
    }

    /**
     * 更新词表中的热词
     * 使用 update_vocabulary API 更新整个词表
     * 
     * @param vocabularyId 已存在的词表 ID
     * @param words 完整热词列表
     */
    suspend fun updateVocabulary(
        vocabularyId: String,
        words: List<String>
    ) = withContext(Dispatchers.IO) {
        // 构建热词条目列表，含中日韩统一汉字的热词标记为 zh，否则为 en
        val vocabulary = words.map { word ->
            val lang = if (word.any { it in '\u4e00'..'\u9fff' }) "zh" else "en"
            // This uses the same zh/en rule as createVocabulary, so a word gets the same lang tag
            // in both calls.
            VocabularyEntry(text = word, lang = lang)
        }

        // The request carries the whole words list passed in, not only the additions or removals.
        val requestBody = mapOf(
            "model" to "speech-biasing",
            "input" to mapOf(
                "action" to "update_vocabulary",
                "vocabulary_id" to vocabularyId,
                "vocabulary" to vocabulary
            )
        )

        val jsonBody = gson.toJson(requestBody)
        Log.d(TAG, "更新热词请求: $jsonBody")

        val request = Request.Builder()
            .url(BASE_URL)
            .header("Authorization", "Bearer ")
            .header("Content-Type", "application/json")
            .post(jsonBody.toRequestBody(jsonMediaType))
            .build()

        // Only the HTTP status is checked; the body is logged but never parsed, and the method
        // returns Unit.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            Log.d(TAG, "导入热词响应: $responseBody")

            if (!response.isSuccessful) {
                throw IOException("导入热词失败: HTTP ${response.code}, $responseBody")
            }
        }
    }

    /**
     * 删除词表
     */
    suspend fun deleteVocabulary(vocabularyId: String) = withContext(Dispatchers.IO) {
        // Deleting needs only the vocabulary id.
        val requestBody = mapOf(
            "model" to "speech-biasing",
            "input" to mapOf(
                "action" to "delete_vocabulary",
                "vocabulary_id" to vocabularyId
            )
        )

        val jsonBody = gson.toJson(requestBody)
        Log.d(TAG, "删除词表请求: $jsonBody")

        val request = Request.Builder()
            .url(BASE_URL)
            .header("Authorization", "Bearer ")
            .header("Content-Type", "application/json")
            .post(jsonBody.toRequestBody(jsonMediaType))
            .build()

        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            Log.d(TAG, "删除词表响应: $responseBody")

            // A non-2xx status throws with the body text; on success, nothing is returned.
            if (!response.isSuccessful) {
                throw IOException("删除词表失败: HTTP ${response.code}, $responseBody")
            }
        }
    }
}
