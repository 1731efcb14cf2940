/*
 * Draws the star icon for the management screen's set-default action.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.localizedText

@Composable
internal fun HotwordManageStarIcon() {
    // Content description is the localized "设为默认" (set as default) text.
    Icon(Icons.Default.Star, localizedText("设为默认"))
}
