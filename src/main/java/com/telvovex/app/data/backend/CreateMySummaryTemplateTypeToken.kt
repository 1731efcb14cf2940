/*
 * Provides BackendSummaryTemplate as a runtime Type for Gson to read into.
 */
package com.telvovex.app.data.backend

internal class CreateMySummaryTemplateTypeToken : com.google.gson.reflect.TypeToken<BackendSummaryTemplate>()
