/*
 * Carries the name, optional description and hot words sent to the backend to create a hotword
 * table.
 */
package com.telvovex.app.data.backend

data class BackendCreateHotwordTableRequest(
    val name: String,
    val description: String?,
    val defaultTable: Boolean? = null,
    val hotWords: List<BackendHotWord>
)
