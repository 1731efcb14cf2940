/*
 * Captures BackendAuthResponse as a Type object for Gson deserialization.
 */
package com.telvovex.app.data.backend

internal class RefreshSessionResponseTypeToken : com.google.gson.reflect.TypeToken<BackendAuthResponse>()
