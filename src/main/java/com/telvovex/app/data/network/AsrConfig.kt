/*
 * Holds fixed settings for speech transcription and chat summarization, such as endpoints, keys,
 * defaults and the option lists shown to the user, plus lookups that turn a stored code into
 * display text. The company model is kept out of SUPPORTED_MODELS, and modelOptions appends it
 * only when companyAvailable is true. isSupportedSelection and the two model lookups test
 * COMPANY_MODEL first, so a saved company code still resolves when the list omits it. Name lookups
 * fall back to the raw code.
 */
package com.telvovex.app.data.network

/**
 * ASR（语音识别）配置
 * 请在此处填写阿里云通义 API Key
 *
 * 安全说明：建议通过服务端代理调用，不要将 Key 硬编码到客户端。
 * 如需本地调试，可将 API_KEY 直接填入，但发布前务必清空。
 */
object AsrConfig {
    // === 语音转写配置 ===
    /** ASR 基地址（无尾斜杠） */
    const val BASE_URL = "https://dashscope.aliyuncs.com/api/v1"
    /** ASR 接口路径 */
    const val ASR_PATH = "/services/audio/asr/transcription"

    /** DashScope API Key */
    const val API_KEY = ""

    /** DeepSeek API Key */
    const val DEEPSEEK_API_KEY = ""

    /** 默认勾选的模型 code（火山引擎2.0模型） */
    const val DEFAULT_MODEL = "volcengine_doubao_2_0"

    /** 默认勾选的语言 code（中文） */
    const val DEFAULT_LANGUAGE = "zh"

    /** 默认说话人数（自动检测） */
    const val DEFAULT_SPEAKER_COUNT = "auto"

    /** 文本润色模型 */
    const val REFINEMENT_MODEL = "deepseek-v4-flash"

    /** 公司专线模型 code */
    const val COMPANY_MODEL = "company_asr"

    // === 市面上的通用模型（第三方大语言模型，总结使用） ===
    /** 大模型总结基地址（OpenAI兼容格式） */
    const val CHAT_BASE_URL = "https://dashscope.aliyuncs.com/compatible-mode/v1"
    /** 默认大模型名称 */
    const val CHAT_MODEL = "deepseek-v4-flash"
    /** 大模型接口路径 */
    const val CHAT_COMPLETIONS_PATH = "/chat/completions"

    /** DeepSeek 官方 API 基地址 */
    const val DEEPSEEK_BASE_URL = "https://api.deepseek.com"

    /**
     * 支持的通用大模型（第三方，总结使用）
     */
    val SUPPORTED_SUMMARY_MODELS = listOf(
        ModelInfo("deepseek-v4-flash", "DeepSeek V4 Flash", "DeepSeek 轻量快速模型，默认使用"),
        ModelInfo("deepseek-v4-pro", "DeepSeek V4 Pro", "DeepSeek 最新大模型"),
        ModelInfo("qwen3.6-plus", "通义千问 3.6-Plus", "阿里云通义千问大模型")
    )

    /** 
     * 支持的语音识别模型列表
     * 包含 code（API 参数）、display name（中文展示名）、description（说明）
     */
    val SUPPORTED_MODELS = listOf(
        ModelInfo("volcengine_doubao_2_0", "火山豆包语音转写2.0", "字节跳动火山引擎大模型，支持中英文"),
        ModelInfo("tencent_asr_zh_en_2_0", "腾讯云中英大模型2.0", "腾讯云录音文件识别大模型，中英双语"),
        ModelInfo("aliyun_qwen_audio_3_1", "千问ASR-Audio 3.1", "阿里云百炼大模型，支持即时热词")
    )

    /** 公司专线模型（单独列出，companyAvailable 时加入选项） */
    private val companyModel = ModelInfo(
        "company_asr", "云帆助手", "公司专线转写，已含润色，总结使用自有模型"
    )

    /**
     * Counts are string codes so that "auto" and fixed numbers share one type;
     * DEFAULT_SPEAKER_COUNT matches the first entry.
     */
    val SPEAKER_COUNT_OPTIONS = listOf(
        SpeakerCountOption("auto", "自动检测", "AI自动检测说话人数量"),
        SpeakerCountOption("1", "1人", "指定1个说话人"),
        SpeakerCountOption("2", "2人", "指定2个说话人"),
        SpeakerCountOption("3", "3人", "指定3个说话人"),
        SpeakerCountOption("4", "4人", "指定4个说话人"),
    )

    /**
     * With false, the result holds the three general models; with true, it holds four, with the
     * company model last.
     */
    fun modelOptions(companyAvailable: Boolean): List<ModelInfo> =
        if (companyAvailable) SUPPORTED_MODELS + companyModel else SUPPORTED_MODELS

    /**
     * Accepts COMPANY_MODEL regardless of availability, since it does not consult modelOptions.
     */
    fun isSupportedSelection(code: String): Boolean = code == COMPANY_MODEL || SUPPORTED_MODELS.any { it.code == code }

    /**
     * Re-evaluated on each read; a key made only of whitespace counts as not configured.
     */
    val isApiKeyConfigured: Boolean get() = API_KEY.isNotBlank()

    /** 根据 model code 获取中文显示名 */
    fun getModelDisplayName(modelCode: String): String {
        if (modelCode == COMPANY_MODEL) return companyModel.name
        // An unknown code is returned unchanged, for example "abc" gives "abc", so a label is
        // always available.
        return SUPPORTED_MODELS.find { it.code == modelCode }?.name ?: modelCode
    }

    /** 根据 model code 获取模型描述 */
    fun getModelDescription(modelCode: String): String {
        if (modelCode == COMPANY_MODEL) return companyModel.description
        // Unlike the name lookup, an unknown code gives an empty description rather than the code.
        return SUPPORTED_MODELS.find { it.code == modelCode }?.description ?: ""
    }

    /** 根据 language code 获取中文显示名 */
    fun getLanguageDisplayName(langCode: String): String {
        return SUPPORTED_LANGUAGES.find { it.code == langCode }?.name ?: langCode
    }

    /** 根据 language code 获取完整描述（含说明） */
    fun getLanguageFullName(langCode: String): String {
        val lang = SUPPORTED_LANGUAGES.find { it.code == langCode }
        // For example, "yue" gives "粤语 (广东话)"; an unknown code is returned as is, without
        // parentheses.
        return if (lang != null) "${lang.name} (${lang.description})" else langCode
    }

    /** 语言列表（用于语言选择） */
    val SUPPORTED_LANGUAGES = listOf(
        LanguageInfo("zh", "中文-普通话", "普通话、四川话、闽南语、吴语"),
        LanguageInfo("yue", "粤语", "广东话"),
        LanguageInfo("en", "英文", "English"),
        LanguageInfo("ja", "日语", "日本語"),
        LanguageInfo("ko", "韩语", "한국어"),
        LanguageInfo("de", "德语", "Deutsch"),
        LanguageInfo("fr", "法语", "Français"),
        LanguageInfo("es", "西班牙语", "Español"),
        LanguageInfo("ru", "俄语", "Русский"),
        LanguageInfo("th", "泰语", "ไทย"),
    )
}
