/*
 * Shows the fixed nickname input prompt string through AppText and takes no parameters.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

@Composable
fun NicknamePlaceholder() {
    AppText("请输入昵称")
}
