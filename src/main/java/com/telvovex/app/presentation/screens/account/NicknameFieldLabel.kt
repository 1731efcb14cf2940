/*
 * Shows the fixed nickname field label through AppText, using the same text as NicknameLabel.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

@Composable
fun NicknameFieldLabel() {
    AppText("昵称")
}
