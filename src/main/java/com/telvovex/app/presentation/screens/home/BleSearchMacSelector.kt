/*
 * Selector lambda that maps each scanned device to its mac string.
 */
package com.telvovex.app.presentation.screens.home

internal val BleSearchMacSelector: (ScannedDevice) -> String = { it.mac }
