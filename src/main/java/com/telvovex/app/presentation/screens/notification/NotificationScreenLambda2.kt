/*
 * Composable slot content that draws the auto-mirrored back-arrow icon, labelled "返回" for
 * accessibility, for use on the notification screen.
 */
package com.telvovex.app.presentation.screens.notification

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val notificationScreenLambda2: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
}
