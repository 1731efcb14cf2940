/*
 * Both fields default to null, so a request built with no arguments leaves the template and the
 * model unset.
 */
package com.telvovex.app.data.backend

data class BackendRegenerateSummaryRequest(
    val summaryTemplateId: Long? = null,
    val summaryModelName: String? = null,
)
