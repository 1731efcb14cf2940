/*
 * Exposes BackendComplaintReport as a Gson Type through a TypeToken subclass.
 */
package com.telvovex.app.data.backend

internal class GetComplaintReportTypeToken : com.google.gson.reflect.TypeToken<BackendComplaintReport>()
