/*
 * Receiver-less composable content showing the label 固件升级 ("firmware upgrade") via AppText.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

/**
 * Unlike its siblings, it has no RowScope receiver, so any plain composable slot can take it.
 */
internal val OtaUpdateScreenLambda1 = @Composable {
    AppText("固件升级")
}
