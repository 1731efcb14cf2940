/*
 * Role and content updates, each null unless set.
 */
package com.telvovex.app.data.network

data class Delta(
    val role: String? = null,
    val content: String? = null
)
