/*
 * Drives DeviceRepository over a real database and the card event bus. One test builds device
 * state step by step and then clears it. The other checks that the unsynced-file query takes its
 * answer from the card's reply and gives null when none arrives in time. The database is opened
 * per test instance and closed after each test.
 */
package com.telvovex.app.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendSessionStore
import com.telvovex.app.di.DatabaseModule
import com.telvovex.app.domain.model.DeviceInfo
import com.telvovex.app.domain.model.PairedDevice
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import wy.android.vm.vmailib.message.NewFileImportMessage
import wy.android.vm.vmailib.service.recorderManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val database = DatabaseModule.provideDatabase(context)
    private val repository = DeviceRepository(
        DatabaseModule.providePairedDeviceDao(database),
        DatabaseModule.provideDeviceInfoDao(database),
        BackendApiClient(context, BackendSessionStore(context))
    )

    @After
    fun close() = database.close()

    @Test
    fun localDeviceStateIsKeptAndCleared() = runBlocking {
        repository.savePairedDevice(PairedDevice("Card", "AA:BB", null, 5))
        // Setting the identity before any info is saved must create the row, because the next line
        // dereferences getDeviceInfoSync() with !!.
        repository.updateDeviceIdentity("SN1", null)
        repository.saveDeviceInfo(repository.getDeviceInfoSync()!!.copy(firmwareVersion = "1.0"))
        // The expected result keeps SN1, so a blank serial must not overwrite the stored one,
        // while the CPU id is still set.
        repository.updateDeviceIdentity(" ", "CPU9")
        repository.updateBatteryLevel(80)
        repository.updateNoiseReductionLevel(2)

        val info = repository.getDeviceInfo().first()!!
        // Fields not named here keep their DeviceInfo defaults. The expected value shows that none
        // of the updates touched them.
        assertEquals(DeviceInfo(deviceSn = "SN1", cpuId = "CPU9", firmwareVersion = "1.0", batteryLevel = 80, noiseReductionLevel = 2), info)
        assertEquals("AA:BB", repository.getPairedDeviceSync()?.deviceMac)

        // Removes both the device info and the paired-device record, as the two null checks that
        // follow confirm.
        repository.disconnectAndClearLocalData()
        assertNull(repository.getDeviceInfoSync())
        assertNull(repository.getPairedDevice().first())
    }

    @Test
    fun unsyncedFilesAreReadFromTheCardsReplyOrUnknownOnTimeout() = runBlocking {
        // UNDISPATCHED runs hasUnsyncedFiles until its first suspension before the events are
        // sent. Without it, the replies could arrive before anyone is listening.
        val answered = async(start = CoroutineStart.UNDISPATCHED) { repository.hasUnsyncedFiles(2000) }
        // Two replies, both with non-zero counts, are sent. Either one makes the answer true.
        recorderManager.dispatchEvent(NewFileImportMessage(this, 2))
        recorderManager.dispatchEvent(NewFileImportMessage(this, 1))
        assertEquals(true, answered.await())

        // Nothing is sent this time, so the 50 ms wait ends without a reply and the result is
        // null, meaning unknown, not false.
        assertNull(repository.hasUnsyncedFiles(50))
    }
}
