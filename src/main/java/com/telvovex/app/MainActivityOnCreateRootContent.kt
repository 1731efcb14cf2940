/*
 * Extension composable that shows RootContent as the activity's root interface.
 */
package com.telvovex.app

import androidx.compose.runtime.Composable

/**
 * 应用主界面。
 */
@Composable
internal fun MainActivity.OnCreateRootContent() {
    RootContent()
}
