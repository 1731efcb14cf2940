/*
 * One choice holding a full message, a delta, or both, plus finish_reason.
 */
package com.telvovex.app.data.network

data class Choice(
    val message: MessageContent? = null,
    val delta: Delta? = null,
    val finish_reason: String? = null
)
