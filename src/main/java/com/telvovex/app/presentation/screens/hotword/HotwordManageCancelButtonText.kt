/*
 * Shows the "取消" (cancel) text; the RowScope receiver limits calls to Row content, such as a
 * button's.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Composable
internal fun RowScope.HotwordManageCancelButtonText() {
    AppText("取消")
}
