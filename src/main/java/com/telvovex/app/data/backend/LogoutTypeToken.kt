/*
 * Exposes Unit as a Gson Type by extending the TypeToken class.
 */
package com.telvovex.app.data.backend

internal class LogoutTypeToken : com.google.gson.reflect.TypeToken<Unit>()
