/*
 * Selector lambda that maps each scanned device to its name string.
 */
package com.telvovex.app.presentation.screens.home

internal val BleSearchNameSelector: (ScannedDevice) -> String = { it.name }
