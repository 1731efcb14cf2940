package com.telvovex.app.presentation.viewmodel

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 蓝牙连接状态
 */
data class BluetoothStatus(
    val icon: ImageVector,
    val text: String,
    val color: Color,
    val isClickable: Boolean
)
