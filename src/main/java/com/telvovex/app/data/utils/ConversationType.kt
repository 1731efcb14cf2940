package com.telvovex.app.data.utils

/**
 * 对话类型枚举
 */
enum class ConversationType {
    /**
     * Zero or one distinct number; text with no speaker tags lands here.
     */
    SINGLE_SPEAKER,     // 单说话人 - 最多一个发言者编号
    MULTI_SPEAKER       // 多说话人 - 含多个不同的发言者编号
}
