/*
 * Shows hint text saying that commas, full-width commas or line breaks separate entered hotwords.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

@Composable
internal fun HotwordEditInputHint() {
    AppText("输入热词，用逗号、中文逗号或换行自动分隔")
}
