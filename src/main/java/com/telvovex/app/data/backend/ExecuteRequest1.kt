/*
 * Forwards every argument unchanged to execute, adding a fixed true just before the read timeout,
 * and returns its untyped result.
 */
package com.telvovex.app.data.backend

import java.lang.reflect.Type

internal suspend fun BackendApiClient.executeRequest1(method: String, path: String, body: String?, requiresAuth: Boolean, responseType: Type, nullableResponse: Boolean, readTimeoutSeconds: Long?): Any? = execute(method, path, body, requiresAuth, responseType, nullableResponse, true, readTimeoutSeconds)
