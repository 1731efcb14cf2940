/*
 * Draws the trash-can delete icon for the hotword management screen.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.localizedText

@Composable
internal fun HotwordManageDeleteIcon() {
    // Content description is the localized "删除" (delete) text.
    Icon(Icons.Default.Delete, localizedText("删除"))
}
