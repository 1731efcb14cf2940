package com.telvovex.app.data.network

object VolcEngineConfig {

    /**
     * 火山引擎 API Key 配置，为空表示未配置
     */
    const val API_KEY = ""

    /**
     * 检查 API Key 是否已配置
     *
     * @return true 表示 API Key 非空
     */
    fun isApiKeyConfigured(): Boolean {
        // A key of only whitespace also counts as not configured.
        return API_KEY.isNotBlank()
    }

    // API 端点
    const val RESOURCE_ID = "volc.seedasr.auc"
    /**
     * Submit and query are separate endpoints sharing the same path prefix.
     */
    const val SUBMIT_URL = "https://openspeech.bytedance.com/api/v3/auc/bigmodel/submit"
    const val QUERY_URL = "https://openspeech.bytedance.com/api/v3/auc/bigmodel/query"

    /**
     * 支持的模型列表
     *
     * 可用模型：
     * - bigmodel: 豆包2.0（推荐）- 字节跳动火山引擎大模型，支持中英文
     */
    val SUPPORTED_MODELS: List<ModelInfo> = listOf(
        ModelInfo(
            "bigmodel",
            "豆包2.0 (推荐)",
            "字节跳动火山引擎大模型，支持中英文"
        )
    )

    /**
     * 根据文件名获取音频格式
     *
     * @param filePath 文件路径
     * @return 格式字符串 (mp3/wav/m4a/pcm/aac/ogg/flac)
     */
    fun getAudioFormat(filePath: String): String {
        // Lowercasing makes the extension match case-insensitive, e.g. "A.FLAC" gives "flac".
        val lowerPath = filePath.lowercase()
        // An unlisted or missing extension silently yields "mp3" rather than an error.
        return when {
            lowerPath.endsWith(".mp3") -> "mp3"
            lowerPath.endsWith(".wav") -> "wav"
            lowerPath.endsWith(".m4a") -> "m4a"
            lowerPath.endsWith(".pcm") -> "pcm"
            lowerPath.endsWith(".aac") -> "aac"
            lowerPath.endsWith(".ogg") -> "ogg"
            lowerPath.endsWith(".flac") -> "flac"
            else -> "mp3"  // 默认 MP3
        }
    }
}
