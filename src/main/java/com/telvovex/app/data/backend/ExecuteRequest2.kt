/*
 * Does the same forwarding as executeRequest1: each argument passes to execute, with a constant
 * true inserted before readTimeoutSeconds.
 */
package com.telvovex.app.data.backend

import java.lang.reflect.Type

internal suspend fun BackendApiClient.executeRequest2(method: String, path: String, body: String?, requiresAuth: Boolean, type: Type, allowEmptyBody: Boolean, readTimeoutSeconds: Long?): Any? = execute(method, path, body, requiresAuth, type, allowEmptyBody, true, readTimeoutSeconds)
