/*
 * Subclassing keeps the BackendOtaItem element type that List erasure would drop.
 */
package com.telvovex.app.data.backend

import com.google.gson.reflect.TypeToken

internal class CheckOtaItemsTypeToken : TypeToken<List<BackendOtaItem>>()
