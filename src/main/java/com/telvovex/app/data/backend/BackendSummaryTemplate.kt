/*
 * Holds one summary template as read from the backend; only id, name and prompt are non-null, so
 * every other field may be missing.
 */
package com.telvovex.app.data.backend

data class BackendSummaryTemplate(
    val id: Long,
    val templateType: String?,
    val userId: Long?,
    val sourceTemplateId: Long?,
    val name: String,
    val description: String?,
    val prompt: String,
    val promptFormat: String?,
    val status: Int?,
    val isDefault: Int?,
    val sortOrder: Int?,
    val createTime: String?,
    val updateTime: String?
)
