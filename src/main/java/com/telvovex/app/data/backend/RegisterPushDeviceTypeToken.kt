/*
 * Supplies Unit as a runtime Type for Gson by subclassing TypeToken.
 */
package com.telvovex.app.data.backend

internal class RegisterPushDeviceTypeToken : com.google.gson.reflect.TypeToken<Unit>()
