/*
 * Describes one key record; only lastUsedAt and expireTime may be null.
 */
package com.telvovex.app.data.backend

data class McpKey(
    val id: Long,
    val apiKey: String,
    val name: String,
    val status: Int,
    val lastUsedAt: String?,
    val expireTime: String?,
    val createTime: String
)
