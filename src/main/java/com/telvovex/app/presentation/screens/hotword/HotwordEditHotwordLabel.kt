/*
 * Shows the "热词" (hotword) label text through AppText on the edit screen.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Composable
internal fun HotwordEditHotwordLabel() {
    AppText("热词")
}
