/*
 * Gson TypeToken subclass capturing BackendUserProfile as a reflected Type.
 */
package com.telvovex.app.data.backend

import com.google.gson.reflect.TypeToken

private class UserProfileToken : TypeToken<BackendUserProfile>()
