package com.telvovex.app.presentation.screens.device

/**
 * 搜索中发现的一台设备（蓝牙广播名、MAC 地址、信号强度 dBm），雷达按 MAC 定角度、按 RSSI 定远近。
 */
data class DiscoveredDevice(
    val name: String,
    val address: String,
    val rssi: Int
)
