/*
 * Shows the "热词表管理" (hotword table management) title through AppText.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Composable
internal fun HotwordManageTitle() {
    AppText("热词表管理")
}
