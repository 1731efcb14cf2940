/*
 * Holds one complaint report record, where only id, caseNo, category, status, title and
 * description are non-null.
 */
package com.telvovex.app.data.backend

data class BackendComplaintReport(
    val id: Long,
    val caseNo: String,
    val category: String,
    val status: String,
    val complainantName: String?,
    val complainantContact: String?,
    val subjectAccount: String?,
    val title: String,
    val description: String,
    val evidenceDescription: String?,
    val receivedAt: String?,
    val dueAt: String?,
    val overdue: Boolean?,
    val actionTaken: String?,
    val resolution: String?,
    val feedbackAt: String?,
    val closedAt: String?,
    val createTime: String?,
    val updateTime: String?
)
