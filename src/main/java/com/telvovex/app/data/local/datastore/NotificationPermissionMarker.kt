/*
 * Builds a preferences edit that records the notification permission request only the first time.
 */
package com.telvovex.app.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

/**
 * 通知权限请求标志标记器（仅首次）
 */
internal fun notificationPermissionMarker(shouldRequest: Ref.BooleanRef): suspend (MutablePreferences) -> Unit = { preferences ->
    if (preferences[DevicePreferences.PreferencesKeys.HAS_REQUESTED_NOTIFICATION_PERMISSION] != true) {
        preferences[DevicePreferences.PreferencesKeys.HAS_REQUESTED_NOTIFICATION_PERMISSION] = true
        // Tells the caller to ask now; later edits leave the reference unchanged.
        shouldRequest.element = true
    }
}
