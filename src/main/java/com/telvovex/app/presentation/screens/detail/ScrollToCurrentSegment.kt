/*
 * Scrolls the detail list so the segment being played is on screen. It does nothing unless
 * playback is active and the position is valid.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

/**
 * 滚动到当前播放的转录片段
 */
suspend fun scrollToCurrentSegment(listState: LazyListState, uiState: State<DetailUiState>) {
    if (!uiState.value.isPlaying || uiState.value.currentPosition < 0) return
    val segments = uiState.value.transcriptionSegments
    if (segments.isEmpty()) return

    // 找到当前播放位置对应的片段索引
    val currentIndex = segments.indexOfLast { it.startTime <= uiState.value.currentPosition }
    // The last segment starting at or before the position wins. For example, starts of 0, 5000 and
    // 9000 at position 6000 give index 1, while a position before every start gives -1 and no
    // scroll.
    if (currentIndex < 0) return

    // 获取列表中可见项目的索引
    val visibleIndices = listState.layoutInfo.visibleItemsInfo.map { it.index }

    // 只有当当前播放项目不可见时才滚动 (the header is item 0, so segment i is item i + 1)
    if (!visibleIndices.contains(currentIndex + 1)) {
        // The scroll is animated and suspends the caller until the animation ends.
        listState.animateScrollToItem(currentIndex + 1)
    }
}
