package com.telvovex.app.presentation.screens.home

/**
 * Returns the scan's rssi as reported, in dBm.
 */
internal val BleSearchRssiSelector: (ScannedDevice) -> Int = { it.rssi }
