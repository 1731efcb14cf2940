/*
 * Composable that emits no UI, simply returning Unit without composing anything.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.runtime.Composable

@Composable
fun BindPhoneEmptyContent() = Unit
