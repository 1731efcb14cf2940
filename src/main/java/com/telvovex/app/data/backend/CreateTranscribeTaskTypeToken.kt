/*
 * Exposes BackendTaskResponse as a Gson Type via a TypeToken subclass.
 */
package com.telvovex.app.data.backend

internal class CreateTranscribeTaskTypeToken : com.google.gson.reflect.TypeToken<BackendTaskResponse>()
