/*
 * Describes a push device as a provider name plus a registration id.
 */
package com.telvovex.app.data.backend

data class BackendPushDeviceRequest(
    val provider: String,
    val registrationId: String,
)
