/*
 * Declares the one named DataStore that BackendSessionStore reads and edits.
 */
package com.telvovex.app.data.backend

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.backendSessionDataStore by preferencesDataStore(name = "backend_session")
