/*
 * Binds one word to the selection-toggle callback, so clicking a list item toggles exactly that
 * word's selection.
 */
package com.telvovex.app.presentation.screens.settings

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * SettingsScreen.kt 中 HotWordManageDialog 热词项切换选中回调。
 */
internal class HotWordToggleAction(
    private val onToggleSelection: (String) -> Unit,
    private val word: String,
) : Function0<Unit> {
    override fun invoke() {
        onToggleSelection(word)
    }
}
