/*
 * Supplies a no-argument composable that draws the auto-mirrored back arrow icon, using
 * localizedText of 返回 as its content description; the arrow flips in right-to-left layouts.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.localizedText

internal val AccountScreenLambda12: @Composable () -> Unit = @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, localizedText("返回")) }
