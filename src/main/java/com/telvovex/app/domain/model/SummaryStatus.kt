/*
 * Summary progress states; fromString ignores case, so "completed" gives COMPLETED, and unknown
 * text falls back to NONE.
 */
package com.telvovex.app.domain.model

enum class SummaryStatus {
    NONE, PROCESSING, COMPLETED, FAILED;

    companion object {
        fun fromString(value: String): SummaryStatus {
            return SummaryStatus.entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: NONE
        }
    }
}
