/*
 * Data holder for a scanned device: name, MAC and RSSI.
 */
package com.telvovex.app.presentation.screens.home

data class ScannedDevice(
    val name: String,
    val mac: String,
    val rssi: Int
)
