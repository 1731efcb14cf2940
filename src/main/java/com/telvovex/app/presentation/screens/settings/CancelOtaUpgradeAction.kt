package com.telvovex.app.presentation.screens.settings

/**
 * Binds cancelOtaUpgrade to a no-argument callback.
 *
 * SettingsScreen.kt 中取消 OTA 升级回调。
 */
internal class CancelOtaUpgradeAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    /**
     * Only forwards the cancel request. All upgrade state stays in the view model.
     */
    override fun invoke() {
        viewModel.cancelOtaUpgrade()
    }
}
