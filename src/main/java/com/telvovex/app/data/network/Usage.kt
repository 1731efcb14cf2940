/*
 * Prompt, completion and total token counts; each defaults to zero.
 */
package com.telvovex.app.data.network

data class Usage(
    val prompt_tokens: Int = 0,
    val completion_tokens: Int = 0,
    val total_tokens: Int = 0
)
