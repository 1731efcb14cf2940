/*
 * Forwards the discharge switch's boolean to the view model's setDischarge, so the toggle position
 * becomes the requested setting.
 */
package com.telvovex.app.presentation.screens.settings

import kotlin.Unit

/**
 * SettingsScreen.kt 中 DeviceStatusSummaryContent 放电开关回调。
 */
internal class DischargeToggleAction(
    private val viewModel: SettingsViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.setDischarge(enabled)
    }
}
