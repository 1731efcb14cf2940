/*
 * Wraps BackendHotwordTable as a Gson Type through an anonymous-style TypeToken subclass.
 */
package com.telvovex.app.data.backend

internal class CreateHotwordTableTypeToken : com.google.gson.reflect.TypeToken<BackendHotwordTable>()
