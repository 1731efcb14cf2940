/*
 * Describes a hot-word vocabulary: its id, name, target model, count and words. getSafeWords turns
 * a missing list into an empty one.
 */
package com.telvovex.app.data.network

/**
 * 热词词库
 */
data class HotWordVocabulary(
    val vocabularyId: String,
    val name: String,
    val targetModel: String,
    val wordCount: Int = 0,
    val words: List<String>? = null, // 热词列表，可能为null
    val isDefault: Boolean = false
) {
    /**
     * 获取热词列表，如果为null则返回空列表
     */
    fun getSafeWords(): List<String> {
        return words ?: emptyList()
    }
}
