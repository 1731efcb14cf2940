package com.telvovex.app.domain.model

/**
 * 用户投诉记录。
 */
data class ComplaintReport(
    val id: Long,
    val caseNo: String,
    val category: ComplaintCategory,
    val status: ComplaintStatus,
    val complainantName: String?,
    val complainantContact: String?,
    val subjectAccount: String?,
    val title: String,
    val description: String,
    val evidenceDescription: String?,
    val receivedAt: String?,
    val dueAt: String?,
    val overdue: Boolean,
    val actionTaken: String?,
    val resolution: String?,
    val feedbackAt: String?,
    val closedAt: String?,
    val createTime: String?,
    val updateTime: String?
)
