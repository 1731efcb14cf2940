/*
 * Captures BackendUserProfile as a Gson Type object that deserialization can use.
 */
package com.telvovex.app.data.backend

internal class BindPhoneProfileTypeToken : com.google.gson.reflect.TypeToken<BackendUserProfile>()
