/*
 * A hot word whose text is required; other fields default to null.
 */
package com.telvovex.app.data.backend

data class BackendHotWord(
    val text: String,
    val weight: Int? = null,
    val lang: String? = null,
    val targetLang: String? = null,
    val translation: String? = null
)
