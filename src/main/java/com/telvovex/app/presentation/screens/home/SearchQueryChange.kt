/*
 * Forwards each new search query string, unchanged, to the view model.
 */
package com.telvovex.app.presentation.screens.home

internal class SearchQueryChange(
    private val viewModel: HomeViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.updateSearchQuery(query)
    }
}
