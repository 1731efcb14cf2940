/*
 * Defines RowScope composable lambdas used as button content: two bracketed document-title labels
 * in bodyMedium style, and plain exit and agree labels.
 */
package com.telvovex.app.presentation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.telvovex.app.presentation.localization.AppText

/**
 * The corner brackets mark these labels as document titles.
 */
internal val userAgreementButtonContent: @Composable (RowScope.() -> Unit) = { AppText(text = "《用户协议》", style = MaterialTheme.typography.bodyMedium) }
internal val privacyPolicyButtonContent: @Composable (RowScope.() -> Unit) = { AppText(text = "《隐私政策》", style = MaterialTheme.typography.bodyMedium) }
/**
 * Exit and agree labels keep AppText's default style rather than bodyMedium.
 */
internal val exitButtonContent: @Composable (RowScope.() -> Unit) = { AppText(text = "退出") }
internal val agreeButtonContent: @Composable (RowScope.() -> Unit) = { AppText(text = "同意") }
