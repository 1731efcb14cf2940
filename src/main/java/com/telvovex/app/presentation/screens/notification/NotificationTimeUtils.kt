/*
 * Turns notification createTime strings into Instants and display text, and orders notification
 * lists by time. parseNotificationTime is the shared step that both formatting and sorting call.
 * It returns Instant.EPOCH as its signal for blank or unparseable input.
 */
package com.telvovex.app.presentation.screens.notification

import android.util.Log
import com.telvovex.app.data.backend.BackendNotification
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Locale

private const val TAG = "NotificationTimeUtils"

private val displayFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.getDefault())

/**
 * Order matters, because the first formatter that parses wins; patterns without a zone are read in
 * the system default zone.
 */
private val parsers = listOf(
    DateTimeFormatter.ISO_OFFSET_DATE_TIME,
    DateTimeFormatter.ISO_ZONED_DATE_TIME,
    DateTimeFormatter.ISO_LOCAL_DATE_TIME,
    DateTimeFormatter.ISO_INSTANT,
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.getDefault()),
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()),
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.getDefault())
)

// Tries each known format in turn; falls back to EPOCH when none matches.
fun parseNotificationTime(createTime: String?): Instant {
    if (createTime.isNullOrBlank()) return Instant.EPOCH

    for (formatter in parsers) {
        // runCatching turns parse or conversion exceptions into null, so the loop moves on to the
        // next formatter.
        val parsed = runCatching {
            val temporal = formatter.parse(createTime)
            when {
                temporal.isSupported(ChronoField.INSTANT_SECONDS) -> Instant.from(temporal)
                temporal.isSupported(ChronoField.OFFSET_SECONDS) -> OffsetDateTime.from(temporal).toInstant()
                else -> LocalDateTime.from(temporal).atZone(ZoneId.systemDefault()).toInstant()
            }
        }.getOrNull()
        if (parsed != null) return parsed
    }

    Log.w(TAG, "无法解析通知时间: $createTime")
    return Instant.EPOCH
}

// Unparseable non-blank input is returned as-is.
fun formatNotificationTime(createTime: String?): String {
    val instant = parseNotificationTime(createTime)
    // null or "" gives "", while "abc" gives "abc"; a string that really parses to the epoch is
    // also returned raw.
    return if (instant == Instant.EPOCH && createTime.isNullOrBlank()) {
        ""
    } else if (instant == Instant.EPOCH) {
        createTime.orEmpty()
    } else {
        // withZone is required because an Instant has no calendar fields for the pattern to read.
        displayFormatter.withZone(ZoneId.systemDefault()).format(instant)
    }
}

// Newest first; ties broken by descending id.
fun sortedNotifications(notifications: List<BackendNotification>): List<BackendNotification> {
    return notifications.sortedWith { a, b ->
        val ta = parseNotificationTime(a.createTime)
        val tb = parseNotificationTime(b.createTime)
        // Arguments are swapped for descending order, so items with unparseable times (EPOCH) sink
        // to the end.
        val timeCompare = tb.compareTo(ta)
        if (timeCompare != 0) timeCompare else b.id.compareTo(a.id)
    }
}
