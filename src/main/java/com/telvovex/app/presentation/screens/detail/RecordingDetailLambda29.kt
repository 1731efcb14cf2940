/*
 * Holds a composable lambda with no receiver that shows sample text, a customer phone call asking
 * about pricing and delivery time, through AppText.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Suppress("ReplaceWithStringResource")
internal object RecordingDetailLambda29 {
    val lambda29Content: @Composable () -> Unit = {
        AppText("例如：客户电话咨询报价和交付周期")
    }
}
