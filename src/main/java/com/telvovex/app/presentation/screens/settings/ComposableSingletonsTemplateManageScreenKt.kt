/*
 * Keeps seven Compose content lambdas as fields of one object, so callers can pass the same
 * instances every time instead of creating new ones. Four of them draw icons with a text
 * description: back, two delete icons and settings. Two take a RowScope receiver, so they fit
 * button-style content slots. The last draws a plain text title.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.localization.localizedText

object ComposableSingletonsTemplateManageScreenKt {
  internal val `lambda-1`: @Composable () -> Unit = {
    Icon(Icons.Filled.ArrowBack, localizedText("返回"))
  }

  /**
   * Gets its description from deleteString() instead of a literal, unlike lambda-4, which passes
   * its text through localizedText.
   */
  internal val `lambda-2`: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, deleteString())
  }

  internal val `lambda-3`: @Composable () -> Unit = {
    Icon(Icons.Filled.Settings, templateFieldLibraryTitle())
  }

  internal val `lambda-4`: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, localizedText("删除"))
  }

  /**
   * The error color sets this delete label apart from the neutral cancel label in lambda-6.
   */
  internal val `lambda-5`: @Composable RowScope.() -> Unit = {
    AppText("删除", color = MaterialTheme.colorScheme.error)
  }

  internal val `lambda-6`: @Composable RowScope.() -> Unit = {
    AppText("取消")
  }

  internal val `lambda-7`: @Composable () -> Unit = {
    AppText("确认删除")
  }
}
