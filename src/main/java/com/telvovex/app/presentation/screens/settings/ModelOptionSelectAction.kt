/*
 * Handles a click on a model option by passing the option's code to the select callback first,
 * then dismissing the dialog.
 */
package com.telvovex.app.presentation.screens.settings

import com.telvovex.app.data.repository.ModelOption

import kotlin.Unit

/**
 * SettingsScreen.kt 中 ModelSelectionDialog 模型选项点击回调。
 */
internal class ModelOptionSelectAction(
    private val onSelect: (String) -> Unit,
    private val option: ModelOption,
    private val onDismiss: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onSelect(option.code)
        onDismiss()
    }
}
