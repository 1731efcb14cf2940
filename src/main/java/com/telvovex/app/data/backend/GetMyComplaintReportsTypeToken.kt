/*
 * Provides BackendComplaintListResponse as a Gson Type via a TypeToken subclass.
 */
package com.telvovex.app.data.backend

internal class GetMyComplaintReportsTypeToken : com.google.gson.reflect.TypeToken<BackendComplaintListResponse>()
