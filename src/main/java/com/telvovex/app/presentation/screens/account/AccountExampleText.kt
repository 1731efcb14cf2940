/*
 * Shows a fixed example-value hint string through AppText and takes no parameters.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

@Composable
fun AccountExampleText() {
    AppText("如: Claude Desktop")
}
