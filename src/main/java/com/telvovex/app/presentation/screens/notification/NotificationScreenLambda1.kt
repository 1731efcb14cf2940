/*
 * Composable slot content that shows the notification-center title text.
 */
package com.telvovex.app.presentation.screens.notification

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val notificationScreenLambda1: @Composable () -> Unit = {
    AppText("通知中心")
}
