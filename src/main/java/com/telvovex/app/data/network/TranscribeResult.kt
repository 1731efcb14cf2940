/*
 * Carries a transcription's status, text and timed segments, and renders the segments as one line
 * each with a timestamp and a speaker label.
 */
package com.telvovex.app.data.network

/**
 * 转写结果
 */
data class TranscribeResult(
    val status: String,
    val text: String = "",
    val duration: Int = 0,
    val errorMessage: String = "",
    val resultUrl: String = "",
    val statusCode: String? = null,
    val taskId: String = "",
    val details: List<TranscribeDetail> = emptyList()
) {
    /**
     * 获取带说话人标记的完整文本
     */
    fun getDetailedText(): String {
        // With no segments, the plain text is returned as is, even if it is empty.
        if (details.isEmpty()) return text
        
        // Shows beginTime in milliseconds as minutes:seconds, with no hour part: 125000 gives
        // 02:05 and 3600000 gives 60:00.
        return details.joinToString("\n") { detail ->
            val time = String.format("%02d:%02d", 
                detail.beginTime / 60000,
                detail.beginTime / 1000 % 60
            )
            // Labels count from 1, so SPEAKER_00 gives 发言者1. A tag that leaves no number after its
            // prefix is removed also gives 发言者1.
            val speakerLabel = if (detail.speaker.isNotBlank()) {
                // 如果已经是"发言者X"格式，直接显示
                if (detail.speaker.startsWith("发言者")) {
                    "[${detail.speaker}]"
                } else {
                    // 从 speaker 标签中提取数字（如 SPEAKER_00, CHANNEL_0 -> 发言者1）
                    val num = detail.speaker
                        .replace("SPEAKER_", "", ignoreCase = true)
                        .replace("speaker_", "", ignoreCase = true)
                        .replace("spk_", "", ignoreCase = true)
                        .replace("CHANNEL_", "", ignoreCase = true)
                        .trim()
                        .toIntOrNull()
                    "[发言者${(num ?: 0) + 1}]"
                }
            } else ""
            "[$time] $speakerLabel ${detail.text}"
        }
    }
}
