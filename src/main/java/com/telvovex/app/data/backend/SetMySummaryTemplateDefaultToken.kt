/*
 * Gson TypeToken subclass holding the BackendSummaryTemplate type for decoding.
 */
package com.telvovex.app.data.backend

import com.google.gson.reflect.TypeToken

private class SetMySummaryTemplateDefaultToken : TypeToken<BackendSummaryTemplate>()
