/*
 * Row-scoped slot content that renders the fixed label 重试 ("retry") through AppText.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal val OtaUpdateScreenLambda2: @Composable RowScope.() -> Unit = {
    AppText("重试")
}
