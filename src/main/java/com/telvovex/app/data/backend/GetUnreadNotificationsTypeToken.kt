/*
 * Keeps the List<BackendNotification> element type, which erasure would drop at runtime.
 */
package com.telvovex.app.data.backend

internal class GetUnreadNotificationsTypeToken : com.google.gson.reflect.TypeToken<List<BackendNotification>>()
