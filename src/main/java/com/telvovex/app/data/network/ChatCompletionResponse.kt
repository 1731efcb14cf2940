/*
 * Chat completion reply whose defaults let it be built when choices or usage are absent.
 */
package com.telvovex.app.data.network

data class ChatCompletionResponse(
    val choices: List<Choice> = emptyList(),
    val usage: Usage? = null
)
