/*
 * Holds a complaint to submit; only category, title and description must be non-null.
 */
package com.telvovex.app.domain.model

data class ComplaintSubmission(
    val category: ComplaintCategory,
    val complainantName: String?,
    val complainantContact: String?,
    val subjectAccount: String?,
    val title: String,
    val description: String,
    val evidenceDescription: String?,
)
