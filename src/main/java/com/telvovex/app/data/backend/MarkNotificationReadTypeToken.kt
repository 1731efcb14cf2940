/*
 * Captures Unit as a runtime Type through a Gson TypeToken subclass.
 */
package com.telvovex.app.data.backend

internal class MarkNotificationReadTypeToken : com.google.gson.reflect.TypeToken<Unit>()
