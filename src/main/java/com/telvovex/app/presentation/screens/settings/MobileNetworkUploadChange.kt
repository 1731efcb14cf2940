/*
 * Function object that forwards a Boolean toggle to the view model's
 * setMobileNetworkUploadEnabled.
 */
package com.telvovex.app.presentation.screens.settings

class MobileNetworkUploadChange(private val viewModel: SettingsViewModel) : Function1<Boolean, Unit> {

    override fun invoke(enabled: Boolean) {
        viewModel.setMobileNetworkUploadEnabled(enabled)
    }
}
