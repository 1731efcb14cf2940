package com.telvovex.app.presentation.screens.settings

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * SettingsScreen.kt 中取消 OTA 升级回调。
 */
internal class CancelOtaUpgradeAction(
    private val viewModel: SettingsViewModel,
) : Function0<Unit> {
    /**
     * Only forwards the cancel request. All upgrade state stays in the view model.
     */
    override fun invoke() {
        viewModel.cancelOtaUpgrade()
    }
}
