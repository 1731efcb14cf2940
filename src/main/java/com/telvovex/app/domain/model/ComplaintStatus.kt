/*
 * Maps complaint states to the strings the API uses.
 */
package com.telvovex.app.domain.model

enum class ComplaintStatus(val apiValue: String) {
    PENDING("PENDING"),
    PROCESSING("PROCESSING"),
    CLOSED("CLOSED");

    companion object {
        fun fromApi(value: String): ComplaintStatus {
            // Any unmatched value, including one that differs only in case, falls back to PENDING.
            return entries.firstOrNull { it.apiValue == value } ?: PENDING
        }
    }
}
