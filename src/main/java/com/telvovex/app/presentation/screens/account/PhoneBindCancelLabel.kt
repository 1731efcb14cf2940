/*
 * Renders the fixed cancel text through AppText, and its RowScope receiver means it only compiles
 * inside row content.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

@Composable
fun RowScope.PhoneBindCancelLabel() {
    AppText("取消")
}
