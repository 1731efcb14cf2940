/*
 * Model entry with code, name and provider; defaultModel may be null.
 */
package com.telvovex.app.data.backend

data class BackendAsrModel(
    val code: String,
    val name: String,
    val provider: String,
    val defaultModel: Boolean?
)
