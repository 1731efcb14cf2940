/*
 * Cleans an ASR transcript for summarising by running ordered regex and string replacements over
 * it, and separately counts distinct speaker numbers to classify the conversation. The order of
 * the steps matters: removals leave empty lines that the later newline and short-line merges tidy
 * up.
 */
package com.telvovex.app.data.utils

/**
 * 文本预处理工具
 * 在摘要生成前预处理 ASR 转写稿，去掉应答词/填充词等噪音。
 */
object TextPreprocessor {

    fun preprocess(rawText: String): String {
        var text = rawText

        // 1. 去掉转写中的时间戳标记
        text = text.replace(Regex("""\[\d{1,2}:\d{2}(?::\d{2})?\]\s*"""), "")

        // 2. 去掉说话人标签
        text = text.replace(Regex("""\[发言者\d+\]\s*"""), "")
        text = text.replace(Regex("""SPEAKER_\d+\s*"""), "")

        // 3. 去除噪音标记
        text = text.replace(Regex("""\[杂音\]|\[噪音\]|\[音乐\]|\[掌声\]"""), "")

        // 4. 去除口语填充词（行首或紧跟在标点之后）
        val standaloneFillers = listOf(
            "嗯", "啊", "呃", "那个", "然后", "就是", "其实",
            "对吧", "那个这个", "嗯嗯", "哦", "唉", "嘛", "哎", "呀"
        )
        for (filler in standaloneFillers) {
            // 独立行或行首的填充词
            text = text.replace(Regex("""(?m)^(\s*)${Regex.escape(filler)}[，,、.。!?！？]*"""), "$1")
            // 紧跟在"，"或"。"之后的填充词
            text = text.replace("，$filler", "，")
            text = text.replace("。$filler", "。")
        }

        // 5. 去除指令性短句（"好的"、"没问题"、"再见"等单独出现的）
        val standaloneResponses = listOf(
            "好的", "没问题", "嗯嗯", "再见", "谢谢", "不客气", "行",
            "好嘞", "ok", "OK"
        )
        for (resp in standaloneResponses) {
            // 独立行的应答词
            text = text.replace(Regex("""(?mi)^\s*${Regex.escape(resp)}[。!！]*\s*$"""), "")
        }

        // 6. 合并多个换行为单个换行
        text = text.replace(Regex("\\n{2,}"), "\n")

        // 7. 合并相邻的两个短行（碎片化发言）
        text = text.replace(Regex("""(?m)^(.{1,5})$\n^(.{1,5})$"""), "$1$2")

        // 8. 规范化多余空格
        text = text.replace(Regex("[ ]{2,}"), " ").trim()

        return text
    }

    /**
     * 检测对话类型：统计不同 "发言者N" 编号的数量
     */
    fun detectConversationType(rawText: String): ConversationType {
        val speakerPattern = Regex("""发言者(\d+)""")
        // This must be given the raw text, because preprocess strips the [发言者N] tags. Zero or one
        // distinct number gives SINGLE_SPEAKER, as with 发言者1 repeated; 发言者1 and 发言者2 give
        // MULTI_SPEAKER.
        val speakers = speakerPattern.findAll(rawText).map { it.groupValues[1].toInt() }.toSet()
        return if (speakers.size <= 1) ConversationType.SINGLE_SPEAKER
        else ConversationType.MULTI_SPEAKER
    }
}
