/*
 * Shows the "确认删除" (confirm delete) text through AppText for the management screen.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Composable
internal fun HotwordManageConfirmDeleteText() {
    AppText("确认删除")
}
