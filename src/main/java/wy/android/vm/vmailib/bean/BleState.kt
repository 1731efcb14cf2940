/*
 * Bluetooth connection states that BleConnectStatusMessage carries to listeners.
 */
package wy.android.vm.vmailib.bean

/**
 * 蓝牙连接状态，随 BleConnectStatusMessage 下发
 */
enum class BleState {
    None, Connecting, ConnectSuccess, ConnectFailure, DisConnected
}
