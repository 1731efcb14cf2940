/*
 * Row-scoped slot content that renders the fixed label 连接 WiFi ("connect WiFi") through AppText.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val OtaUpdateScreenLambda7: @Composable RowScope.() -> Unit = {
    AppText("连接 WiFi")
}
