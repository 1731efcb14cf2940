/*
 * Row-scoped slot content that shows the fixed label 完成 ("done") through AppText.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val OtaSuccessContentLambda1: @Composable RowScope.() -> Unit = {
    AppText(text = "完成")
}
