/*
 * Click handler that opens the logout dialog by setting the shared flag to true; repeated clicks
 * leave it true.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.MutableState

internal class OpenLogoutDialogAction(
    private val showLogoutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = true
    }
}
