/*
 * Supplies a share icon as a reusable composable lambda for use as slot content.
 */
package com.telvovex.app.presentation.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The content description lets accessibility services announce this icon as Share.
 */
internal val shareIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Share, contentDescription = "Share", modifier = Modifier.size(24.dp)) }
