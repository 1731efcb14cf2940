/*
 * Wraps the privacy-link click as a no-argument function that passes AppServerConfig.privacyUrl
 * and the stored context to openUrl.
 */
package com.telvovex.app.presentation.screens.auth

import android.content.Context
import com.telvovex.app.data.config.AppServerConfig

internal class AgreementConfirmDialogPrivacyAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        openUrl(context, AppServerConfig.privacyUrl)
    }
}
