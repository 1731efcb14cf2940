/*
 * Provides BackendAuthResponse as a Gson Type via a TypeToken subclass.
 */
package com.telvovex.app.data.backend

internal class PhoneLoginResponseTypeToken : com.google.gson.reflect.TypeToken<BackendAuthResponse>()
