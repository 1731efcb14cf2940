/*
 * Wraps BackendAuthResponse as a runtime Type for Gson to deserialize.
 */
package com.telvovex.app.data.backend

internal class LoginResponseTypeToken : com.google.gson.reflect.TypeToken<BackendAuthResponse>()
