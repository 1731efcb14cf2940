/*
 * Saves credentials, checks that the raw SharedPreferences file never holds the password in plain
 * text, reads them back through a second instance and clears them. A third instance then confirms
 * that the clear was persisted.
 */
package com.telvovex.app.data.local.security

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telvovex.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CredentialStoreTest {
    @Test
    fun credentialsAreKeptEncryptedUntilCleared() = runBlocking {
        // Installed before any CredentialStore is built, so the key store the encryption relies on
        // is present under Robolectric.
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<Application>()
        CredentialStore(context).saveCredentials("a@b.c", "pw")

        // Reads the store's backing preferences file directly. Mode 0 is Context.MODE_PRIVATE.
        val prefs = context.getSharedPreferences("recorder_card_credentials", 0).all
        // Compares every stored value with the plain password, so any plaintext copy under any key
        // fails the test.
        assertEquals(false, prefs.values.any { it == "pw" })
        val reread = CredentialStore(context)
        assertEquals(SavedCredentials("a@b.c", "pw"), reread.loadCredentials())

        reread.clearCredentials()
        assertNull(CredentialStore(context).loadCredentials())
    }
}
