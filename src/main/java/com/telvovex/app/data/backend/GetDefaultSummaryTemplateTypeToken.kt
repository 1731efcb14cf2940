/*
 * Provides BackendSummaryTemplate as a Type object that Gson can parse into.
 */
package com.telvovex.app.data.backend

internal class GetDefaultSummaryTemplateTypeToken : com.google.gson.reflect.TypeToken<BackendSummaryTemplate>()
