/*
 * Passes each Int it receives straight to the view model's seekTo.
 */
package com.telvovex.app.presentation.screens.detail

internal class SeekToAction(
    private val viewModel: RecordingDetailViewModel
) : (Int) -> Unit {

    override fun invoke(it: Int) {
        viewModel.seekTo(it)
    }
}
