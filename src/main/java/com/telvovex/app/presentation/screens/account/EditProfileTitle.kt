/*
 * Shows the fixed profile-editing title string through AppText and takes no parameters.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

@Composable
fun EditProfileTitle() {
    AppText("编辑资料")
}
