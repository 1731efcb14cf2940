/*
 * Request body that names a new key, with an optional expiry in days.
 */
package com.telvovex.app.data.backend

data class McpKeyCreateRequest(
    val name: String,
    val expireDays: Int? = null
)
