/*
 * Wraps Unit as a runtime Type by extending Gson's TypeToken class.
 */
package com.telvovex.app.data.backend

internal class DeleteTypeToken : com.google.gson.reflect.TypeToken<Unit>()
