/*
 * Captures CaptchaResponse as a runtime Type for Gson deserialization.
 */
package com.telvovex.app.data.backend

internal class GetCaptchaTypeToken : com.google.gson.reflect.TypeToken<CaptchaResponse>()
