/*
 * Passes a possibly null table id straight to the view model's selectHotwordTable.
 */
package com.telvovex.app.presentation.screens.detail

internal class HotwordTableSelector(
    private val viewModel: RecordingDetailViewModel
) : (Long?) -> Unit {

    override fun invoke(it: Long?) {
        viewModel.selectHotwordTable(it)
    }
}
