/*
 * Shows the "热词表名称" (hotword table name) label through AppText on the edit screen.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Composable
internal fun HotwordEditTableNameLabel() {
    AppText("热词表名称")
}
