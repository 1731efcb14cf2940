/*
 * Keeps the List<BackendDeviceResponse> element type that erasure would otherwise lose.
 */
package com.telvovex.app.data.backend

internal class GetMyDevicesTypeToken : com.google.gson.reflect.TypeToken<List<BackendDeviceResponse>>()
