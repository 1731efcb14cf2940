/*
 * Holds the report's input fields but leaves out id, status and all timestamps.
 */
package com.telvovex.app.data.backend

data class BackendComplaintRequest(
    val category: String,
    val complainantName: String?,
    val complainantContact: String?,
    val subjectAccount: String?,
    val title: String,
    val description: String,
    val evidenceDescription: String?
)
