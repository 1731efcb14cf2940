/*
 * Renders a fixed AppText label for permissionGuideSkipLabel, which passes its RowScope receiver
 * in; the body does not use that scope.
 */
package com.telvovex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

internal object ComposableSingletonsMainActivityLambda2 {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    AppText("暂不连接")
  }
}
