/*
 * Draws the plus icon for adding a hotword table on the management screen.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.localizedText

@Composable
internal fun HotwordManageAddIcon() {
    // Content description is the localized "新增热词表" (add hotword table) text.
    Icon(Icons.Default.Add, localizedText("新增热词表"))
}
