/*
 * A named hot word table whose word list, count and other metadata may each be null.
 */
package com.telvovex.app.data.backend

data class BackendHotwordTable(
    val id: Long,
    val userId: Long?,
    val name: String,
    val description: String?,
    val hotWords: List<BackendHotWord>?,
    val hotWordCount: Int?,
    val status: Int?,
    val isDefault: Int?,
    val createTime: String?,
    val updateTime: String?
)
