/*
 * Gson TypeToken subclass that captures the Unit type for deserialization.
 */
package com.telvovex.app.data.backend

import com.google.gson.reflect.TypeToken

private class BindPhoneCodeUnitToken : TypeToken<Unit>()
