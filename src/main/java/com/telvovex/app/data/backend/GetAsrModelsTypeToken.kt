/*
 * Keeps the BackendAsrModel element type of the List, which erasure would drop.
 */
package com.telvovex.app.data.backend

internal class GetAsrModelsTypeToken : com.google.gson.reflect.TypeToken<List<BackendAsrModel>>()
