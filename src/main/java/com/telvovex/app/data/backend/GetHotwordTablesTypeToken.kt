/*
 * Exposes BackendHotwordTableListResponse as a runtime Type for Gson parsing.
 */
package com.telvovex.app.data.backend

internal class GetHotwordTablesTypeToken : com.google.gson.reflect.TypeToken<BackendHotwordTableListResponse>()
