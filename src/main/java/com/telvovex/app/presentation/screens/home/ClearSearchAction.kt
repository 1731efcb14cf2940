/*
 * Wraps the view model's search clearing as a no-argument callback.
 */
package com.telvovex.app.presentation.screens.home

internal class ClearSearchAction(
    private val viewModel: HomeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearSearch()
    }
}
