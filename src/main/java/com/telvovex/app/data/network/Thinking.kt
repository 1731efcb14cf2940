package com.telvovex.app.data.network

/**
 * 思考模式
 */
data class Thinking(
    val type: String
)
