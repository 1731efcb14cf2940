/*
 * Places an 18 dp update icon, an 8 dp gap and the label 开始升级 ("start upgrade") side by side.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovex.app.presentation.localization.AppText

/**
 * The RowScope receiver lays the three children out horizontally. The icon's null content
 * description lets accessibility services skip it, so the label carries the meaning.
 */
internal val OtaUpdateScreenLambda5: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.SystemUpdate, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    AppText("开始升级")
}
