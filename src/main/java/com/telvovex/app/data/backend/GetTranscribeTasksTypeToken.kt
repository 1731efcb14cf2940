/*
 * Captures BackendTaskListResponse as a Gson Type through a TypeToken subclass.
 */
package com.telvovex.app.data.backend

internal class GetTranscribeTasksTypeToken : com.google.gson.reflect.TypeToken<BackendTaskListResponse>()
