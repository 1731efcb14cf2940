/*
 * Builds a back-arrow icon whose content description is the result of localizedText("返回").
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.localizedText

internal val OtaUpdateScreenLambda3 = @Composable {
    // The AutoMirrored arrow flips direction in right-to-left layouts.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = localizedText("返回")
    )
}
