/*
 * Wraps BackendDeviceResponse as a runtime Type for Gson to deserialize.
 */
package com.telvovex.app.data.backend

internal class GetDeviceDetailTypeToken : com.google.gson.reflect.TypeToken<BackendDeviceResponse>()
