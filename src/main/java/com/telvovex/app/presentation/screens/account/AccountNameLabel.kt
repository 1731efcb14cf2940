/*
 * Shows the fixed account name label string through AppText and takes no input.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

@Composable
fun AccountNameLabel() {
    AppText("名称")
}
