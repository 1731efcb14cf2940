/*
 * Shows the "删除" (delete) button text in the theme's error color; the RowScope receiver limits
 * calls to Row content.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Composable
internal fun RowScope.HotwordManageDeleteButtonText() {
    AppText("删除", color = MaterialTheme.colorScheme.error)
}
