/*
 * Exposes BackendPrepareUploadResponse as a runtime Type for Gson parsing.
 */
package com.telvovex.app.data.backend

internal class CompleteUploadTypeToken : com.google.gson.reflect.TypeToken<BackendPrepareUploadResponse>()
