package com.telvovex.app.push

import android.content.Intent

data class PushNavigationRequest(
    val notificationId: Long?,
    val taskId: Long,
    val eventType: String?,
) {
    companion object {
        fun from(intent: Intent?): PushNavigationRequest? {
            val uri = intent?.data
            // A matching URI with a missing or non-numeric second segment yields null here, and
            // the taskId extra is not read.
            val taskId = if (
                uri?.scheme == "recapmind" &&
                uri.host == "transcription" &&
                uri.pathSegments.firstOrNull() == "task"
            ) {
                uri.pathSegments.getOrNull(1)?.toLongOrNull()
            } else {
                intent?.getStringExtra("taskId")?.toLongOrNull()
            } ?: return null

            // The extra is used when the query parameter is absent or not a number, e.g.
            // notificationId=abc.
            val notificationId = uri?.getQueryParameter("notificationId")?.toLongOrNull()
                ?: intent?.getStringExtra("notificationId")?.toLongOrNull()
            val eventType = uri?.getQueryParameter("eventType") ?: intent?.getStringExtra("eventType")

            // A missing eventType is accepted; any other unlisted value rejects the whole request.
            if (eventType != null && eventType !in setOf("TRANSCRIBE_COMPLETED", "TRANSCRIBE_FAILED")) {
                return null
            }

            return PushNavigationRequest(
                notificationId = notificationId,
                taskId = taskId,
                eventType = eventType,
            )
        }

        fun consume(intent: Intent?) {
            intent?.data = null
            intent?.removeExtra("taskId")
            intent?.removeExtra("notificationId")
            intent?.removeExtra("eventType")
        }
    }
}
