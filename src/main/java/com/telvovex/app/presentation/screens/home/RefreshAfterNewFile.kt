/*
 * Suspending extension that only delegates to the view model's refreshRecordings.
 */
package com.telvovex.app.presentation.screens.home

/**
 * 收到新文件后刷新录音列表
 */
internal suspend fun HomeViewModel.refreshAfterNewFile() {
    refreshRecordings()
}
