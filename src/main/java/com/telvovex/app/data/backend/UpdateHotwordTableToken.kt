/*
 * TypeToken subclass that lets Gson see the BackendHotwordTable type argument.
 */
package com.telvovex.app.data.backend

import com.google.gson.reflect.TypeToken

private class UpdateHotwordTableToken : TypeToken<BackendHotwordTable>()
