/*
 * Renders the account dialog's fixed cancel text through AppText, and can only be called inside a
 * RowScope.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

@Composable
fun RowScope.AccountDialogCancelLabel() {
    AppText("取消")
}
