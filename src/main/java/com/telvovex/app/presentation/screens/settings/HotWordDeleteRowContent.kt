/*
 * Draws the content of the hot-word dialog's delete button: a small delete icon, a 4dp spacer and
 * a label that carries the number of selected words.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.localization.localizedText

/**
 * SettingsScreen.kt 中 HotWordManageDialog 删除按钮内容。
 */
internal class HotWordDeleteRowContent(
    private val selectedHotWords: Set<String>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The icon's content description is passed through localizedText, separately from the
        // label below.
        Icon(Icons.Default.Delete, localizedText("删除"), Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        // The count is the size of the selection set, so two selected words show 删除(2).
        AppText("删除(${selectedHotWords.size})")
    }
}
