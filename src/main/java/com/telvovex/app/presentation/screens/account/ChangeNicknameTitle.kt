/*
 * Shows the fixed nickname-change title string through AppText and takes no parameters.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

@Composable
fun ChangeNicknameTitle() {
    AppText("修改昵称")
}
