/*
 * Captures BackendHotwordTable as a Gson Type by subclassing TypeToken.
 */
package com.telvovex.app.data.backend

internal class GetHotwordTableDetailTypeToken : com.google.gson.reflect.TypeToken<BackendHotwordTable>()
