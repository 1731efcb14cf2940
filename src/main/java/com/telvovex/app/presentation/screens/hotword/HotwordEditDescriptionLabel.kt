/*
 * Shows the "描述（可选）" (description, optional) label text through AppText for the hotword edit
 * screen.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Composable
internal fun HotwordEditDescriptionLabel() {
    AppText("描述（可选）")
}
