/*
 * Fields for updating a summary template: name, description and prompt must be passed, and the
 * rest default to null.
 */
package com.telvovex.app.data.backend

data class BackendSummaryTemplateUpdateRequest(
    val sourceTemplateId: Long? = null,
    val name: String,
    val description: String?,
    val prompt: String,
    val defaultTemplate: Boolean? = null,
    val sortOrder: Int? = null
)
