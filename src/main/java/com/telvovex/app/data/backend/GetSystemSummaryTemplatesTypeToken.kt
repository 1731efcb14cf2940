/*
 * Subclassing TypeToken preserves List<BackendSummaryTemplate> as a full runtime Type.
 */
package com.telvovex.app.data.backend

internal class GetSystemSummaryTemplatesTypeToken : com.google.gson.reflect.TypeToken<List<BackendSummaryTemplate>>()
