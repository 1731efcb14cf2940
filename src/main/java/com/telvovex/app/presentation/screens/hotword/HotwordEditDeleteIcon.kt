/*
 * Draws a small close-style icon labeled delete for the hotword edit screen.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvovex.app.presentation.localization.localizedText

@Composable
internal fun HotwordEditDeleteIcon() {
    // Fixed at 14 dp, well under the Material default of 24 dp; the localized "删除" (delete) text
    // is its content description.
    Icon(Icons.Default.Close, localizedText("删除"), Modifier.size(14.dp))
}
