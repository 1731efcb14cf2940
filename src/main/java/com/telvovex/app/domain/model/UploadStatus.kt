package com.telvovex.app.domain.model

/**
 * 录音上传状态枚举
 * 注意：没有 COMPLETED 状态
 */
enum class UploadStatus {
    LOCAL,      // 本地，未上传
    UPLOADING,  // 上传中
    UPLOADED,   // 上传完成
    FAILED;     // 上传失败

    companion object {
        /**
         * Null, blank or unrecognised values all map to LOCAL, and names match case-insensitively.
         */
        fun fromString(value: String?): UploadStatus {
            if (value.isNullOrBlank()) return LOCAL
            return values().find { it.name.equals(value, ignoreCase = true) } ?: LOCAL
        }
    }
}
