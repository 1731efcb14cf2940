package com.telvovex.app.presentation.screens.task

/**
 * `() -> Unit` implementation that delegates to
 * [TranscribeTaskListViewModel.loadTasks].
 */
internal class LoadTasksAction(
    private val viewModel: TranscribeTaskListViewModel
) : () -> Unit {
    /**
     * Lets loadTasks be passed where a plain () -> Unit callback is expected.
     */
    override fun invoke() {
        viewModel.loadTasks()
    }
}
