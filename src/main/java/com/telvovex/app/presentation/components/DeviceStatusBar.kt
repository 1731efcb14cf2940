/*
 * Defines composable lambdas used as slot content: a settings icon, and the reconnect button body,
 * which places an 18 dp refresh icon before the "重连" (reconnect) label rendered through AppText.
 * The RowScope receiver lets the body be passed as button content.
 */
package com.telvovex.app.presentation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvovex.app.presentation.localization.AppText

/**
 * Unlike the refresh icon, this icon has a content description, because no text label sits beside
 * it to describe it.
 */
internal val settingsIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Settings, contentDescription = "Settings") }

// Content of the reconnect text button.
internal val reconnectButtonContent: @Composable (RowScope.() -> Unit) = {
                            Icon(
                                Icons.Default.Refresh,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp)
                            )
                            AppText(text = "重连")
                        }
