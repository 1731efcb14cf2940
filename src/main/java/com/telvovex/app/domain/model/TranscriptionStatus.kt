/*
 * Lists the four states a file's transcription can be in, with parsing from text.
 */
package com.telvovex.app.domain.model

/**
 * 转写状态枚举
 */
enum class TranscriptionStatus {
    NONE,       // 未转写
    PROCESSING, // 转写中
    COMPLETED,  // 转写完成
    FAILED;     // 转写失败

    companion object {
        fun fromString(value: String): TranscriptionStatus {
            // Matching ignores case, and any unmatched string yields NONE instead of throwing.
            return values().find { it.name.equals(value, ignoreCase = true) } ?: NONE
        }
    }
}
