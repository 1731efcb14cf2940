/*
 * Provides BackendUserProfile as a Type object that Gson can read into.
 */
package com.telvovex.app.data.backend

internal class GetUserProfileTypeToken : com.google.gson.reflect.TypeToken<BackendUserProfile>()
