/*
 * Exposes BackendTaskResponse as a runtime Type for Gson deserialization.
 */
package com.telvovex.app.data.backend

internal class GetTranscribeTaskTypeToken : com.google.gson.reflect.TypeToken<BackendTaskResponse>()
