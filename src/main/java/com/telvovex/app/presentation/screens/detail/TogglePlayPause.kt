/*
 * A callback that calls the view model's togglePlayPause each time it runs.
 */
package com.telvovex.app.presentation.screens.detail

internal class TogglePlayPause(
    private val viewModel: RecordingDetailViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.togglePlayPause()
    }
}
