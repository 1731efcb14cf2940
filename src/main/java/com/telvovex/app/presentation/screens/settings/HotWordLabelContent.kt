/*
 * Renders one hot-word entry's label from the word it was built with, so each entry shown needs
 * its own instance.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

/**
 * SettingsScreen.kt 中 HotWordManageDialog 热词文本内容。
 */
internal class HotWordLabelContent(
    private val word: String,
) {
    @Composable
    operator fun invoke() {
        // 热词为用户输入内容，不做本地化
        AppText(word, localize = false)
    }
}
