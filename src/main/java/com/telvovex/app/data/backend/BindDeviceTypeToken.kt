/*
 * Subclasses Gson's TypeToken so BackendDeviceResponse is available as a runtime Type.
 */
package com.telvovex.app.data.backend

internal class BindDeviceTypeToken : com.google.gson.reflect.TypeToken<BackendDeviceResponse>()
