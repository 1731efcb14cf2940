/*
 * Supplies Unit as a Gson target Type through a TypeToken subclass.
 */
package com.telvovex.app.data.backend

internal class DeleteAccountTypeToken : com.google.gson.reflect.TypeToken<Unit>()
