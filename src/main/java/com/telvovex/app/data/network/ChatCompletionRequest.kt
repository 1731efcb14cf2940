/*
 * Request body for a chat completion, where only model and messages lack defaults.
 */
package com.telvovex.app.data.network

/**
 * Defaults turn off streaming, search and thinking, and set result_format to "message".
 */
data class ChatCompletionRequest(
    val model: String,
    val messages: List<Message>,
    val stream: Boolean = false,
    val top_p: Double = 0.8,
    val temperature: Double = 0.7,
    val enable_search: Boolean? = false,
    val enable_thinking: Boolean? = false,
    val result_format: String? = "message",
    val thinking: Thinking? = null
)
