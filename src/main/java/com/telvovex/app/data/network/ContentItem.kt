/*
 * One piece of typed content whose type defaults to "text" and whose text is required.
 */
package com.telvovex.app.data.network

data class ContentItem(
    val type: String = "text",
    val text: String
)
