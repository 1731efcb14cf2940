/*
 * Wraps BackendTaskResponse as a Gson Type through a TypeToken subclass.
 */
package com.telvovex.app.data.backend

internal class RegenerateSummaryTypeToken : com.google.gson.reflect.TypeToken<BackendTaskResponse>()
