/*
 * Flow collector that, on each Unit event, asks for notification permission through the launcher,
 * but only on versions that need it and only when it is not yet granted.
 */
package com.telvovex.app.presentation.screens.detail

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.FlowCollector

/**
 * 通知权限一次性事件处理器。
 * 收到事件后按 Android 13 规则请求通知权限。
 */
internal class NotificationPermissionCollector(
    private val context: Context,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
        // versions, or when already granted, the event is ignored and no prompt appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
