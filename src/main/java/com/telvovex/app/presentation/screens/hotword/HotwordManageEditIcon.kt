/*
 * Draws the pencil edit icon for the hotword management screen.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.localizedText

@Composable
internal fun HotwordManageEditIcon() {
    // Content description is the localized "编辑" (edit) text.
    Icon(Icons.Default.Edit, localizedText("编辑"))
}
