/*
 * Captures List<BackendSummaryTemplate> as a complete parameterized Type for Gson.
 */
package com.telvovex.app.data.backend

internal class GetMySummaryTemplatesTypeToken : com.google.gson.reflect.TypeToken<List<BackendSummaryTemplate>>()
