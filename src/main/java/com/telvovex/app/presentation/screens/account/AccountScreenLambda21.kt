/*
 * Composable lambda that draws the Material Edit icon tinted with the theme's onPrimary color, so
 * it stands out on a primary-colored surface. Its accessibility description comes from
 * localizedText("编辑资料") (edit profile).
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.localizedText

internal val AccountScreenLambda21: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = localizedText("编辑资料"),
        tint = MaterialTheme.colorScheme.onPrimary
    )
}
