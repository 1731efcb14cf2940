package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState

/**
 * 取消片段编辑函数
 */
fun CancelSegmentEdit(
    editingSegmentId: MutableState<Long?>,
    editingContent: MutableState<String>
): () -> Unit = {
    editingSegmentId.value = null
    editingContent.value = ""
}
