/*
 * Exposes BackendPrepareUploadResponse as a runtime Type that Gson can parse into.
 */
package com.telvovex.app.data.backend

internal class PrepareUploadTypeToken : com.google.gson.reflect.TypeToken<BackendPrepareUploadResponse>()
