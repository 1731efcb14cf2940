/*
 * Gson TypeToken subclass capturing BackendComplaintReport as a reflected Type.
 */
package com.telvovex.app.data.backend

import com.google.gson.reflect.TypeToken

private class SubmitComplaintToken : TypeToken<BackendComplaintReport>()
