/*
 * Gson TypeToken for Unit, whose Type sendOtaProgress passes as responseType.
 */
package com.telvovex.app.data.backend

import com.google.gson.reflect.TypeToken

internal class OtaProgressUnitToken : TypeToken<Unit>()
