/*
 * Writes every DevicePreferences setting, reopens the backing store and reads the values through a
 * new DevicePreferences instance. Passing proves each value is kept in storage and not only held
 * by the instance that wrote it.
 */
package com.telvovex.app.data.local.datastore

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telvovex.app.testing.DevicePreferencesStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DevicePreferencesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun preferencesAreReadBackByANewDataStoreInstance() = runBlocking {
        // Reopening before the writes and again before the reads means the second instance can
        // only see values that were persisted.
        DevicePreferencesStore.reopen()
        DevicePreferences(context).apply {
            setAutoUploadEnabled(true)
            setLastLoginEmail("a@b.c")
            setDischargeDisabledByUser("SN1", true)
            setPrivacyConsentAccepted(true)
            // The first call reports that it marked the demo as seeded, and stores that mark.
            assertTrue(markDemoRecordingSeededIfNeeded())
        }

        DevicePreferencesStore.reopen()
        val reread = DevicePreferences(context)
        assertTrue(reread.autoUploadEnabled.first())
        assertEquals("a@b.c", reread.lastLoginEmail.first())
        assertTrue(reread.dischargeDisabledByUser("SN1").first())
        // The discharge flag is kept per serial number, so SN2, which was never set, must read
        // false.
        assertFalse(reread.dischargeDisabledByUser("SN2").first())
        assertTrue(reread.privacyConsentAccepted.first())
        // The mark written before the reopen survives it, so a second call returns false.
        assertFalse(reread.markDemoRecordingSeededIfNeeded())
    }
}
