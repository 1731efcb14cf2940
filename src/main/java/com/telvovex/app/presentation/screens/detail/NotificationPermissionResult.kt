/*
 * Permission result handler that ignores whether the user granted access.
 */
package com.telvovex.app.presentation.screens.detail

/** 通知权限回调不做额外处理。 */
internal object NotificationPermissionResult : (Boolean) -> Unit {
    override fun invoke(isGranted: Boolean) {}
}
