/*
 * Mirrors each text field edit into the shared input state, which the add action later reads and
 * clears.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.jvm.functions.Function1

/**
 * SettingsScreen.kt 中 HotWordManageDialog 热词输入框 onValueChange 回调。
 */
internal class HotWordInputChangeAction(
    private val inputText: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        inputText.value = it
    }
}
