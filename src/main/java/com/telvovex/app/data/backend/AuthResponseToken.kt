/*
 * Gson TypeToken subclass that captures BackendAuthResponse as a generic Type.
 */
package com.telvovex.app.data.backend

import com.google.gson.reflect.TypeToken

private class AuthResponseToken : TypeToken<BackendAuthResponse>()
