/*
 * Click handler that passes the stored context and the privacy URL to openLegalUrl; the URL is
 * read from AppServerConfig on each click.
 */
package com.telvovex.app.presentation.screens.account

import android.content.Context

import com.telvovex.app.data.config.AppServerConfig

internal class OpenPrivacyAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openLegalUrl(context, AppServerConfig.privacyUrl)
    }
}
