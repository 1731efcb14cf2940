/*
 * Shows the fixed nickname label through AppText, using the same text as NicknameFieldLabel.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

@Composable
fun NicknameLabel() {
    AppText("昵称")
}
