package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState

/**
 * 编辑内容设置函数
 */
fun EditingContentSetter(editingContent: MutableState<String>): (String) -> Unit = { editingContent.value = it }
