/*
 * Wraps Int as a Gson Type, so the body parses as a number.
 */
package com.telvovex.app.data.backend

internal class GetRemainingMinutesTypeToken : com.google.gson.reflect.TypeToken<Int>()
