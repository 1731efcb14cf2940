package com.telvovex.app

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 权限项数据类。
 */
internal data class PermissionItem(
    val icon: ImageVector,
    val title: String,
    val description: String
)
