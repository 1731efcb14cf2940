package com.telvovex.app.presentation.screens.home

/**
 * Result is nullable, so callers must handle a device without rssi.
 */
private val BleSearchRssiSelector: (ScannedDevice) -> Int? = { it.rssi }
