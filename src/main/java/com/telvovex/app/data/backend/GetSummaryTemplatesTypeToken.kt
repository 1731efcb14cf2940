/*
 * Keeps the BackendSummaryTemplate element type inside List for Gson parsing.
 */
package com.telvovex.app.data.backend

internal class GetSummaryTemplatesTypeToken : com.google.gson.reflect.TypeToken<List<BackendSummaryTemplate>>()
