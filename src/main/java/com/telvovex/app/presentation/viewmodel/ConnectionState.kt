/*
 * Models a device link as four exclusive states, and only Connected and AutoReconnecting carry the
 * device name.
 */
package com.telvovex.app.presentation.viewmodel

sealed class ConnectionState {
    data object Disconnected : ConnectionState()
    data object Connecting : ConnectionState()
    data class Connected(val deviceName: String) : ConnectionState()
    data class AutoReconnecting(val deviceName: String) : ConnectionState()
}
