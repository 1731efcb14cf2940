/*
 * Exposes BackendAuthResponse as a Gson Type via a TypeToken subclass.
 */
package com.telvovex.app.data.backend

internal class RegisterResponseTypeToken : com.google.gson.reflect.TypeToken<BackendAuthResponse>()
