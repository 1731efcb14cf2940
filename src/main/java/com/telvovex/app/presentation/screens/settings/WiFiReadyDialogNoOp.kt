/*
 * A no-argument callback whose invoke body is empty, doing nothing.
 */
package com.telvovex.app.presentation.screens.settings

private class WiFiReadyDialogNoOp : () -> Unit {
    override fun invoke() {
    }
}
