package com.telvovex.app.testing

import com.telvovex.app.TelvoVexApplication
import com.telvovex.stubs.keystore.AndroidKeyStoreStandIn
import java.lang.reflect.Method
import org.robolectric.TestLifecycleApplication
import org.robolectric.android.controller.ServiceController
import wy.android.vm.vmailib.service.AIMeetService
import wy.android.vm.vmailib.service.recorderManager

/**
 * The app's TelvoVexApplication as Robolectric hosts it (`@Config(application = …)`): before the
 * app's own onCreate it does what the Android system does for it — installs the key store (stand-in)
 * and creates the device library's bound service, so that recorderManager.init binds the real
 * AIMeetService. After each test it releases both, as the end of the process would.
 */
class HostedTelvoVexApplication : TelvoVexApplication(), TestLifecycleApplication {
    private var libraryService: ServiceController<AIMeetService>? = null

    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        libraryService = SimulatedCardRule.bindLibraryService(this)
        super.onCreate()
    }

    override fun beforeTest(method: Method) = Unit

    override fun prepareTest(test: Any) = Unit

    override fun afterTest(method: Method) {
        recorderManager.release()
        libraryService?.destroy()
        libraryService = null
    }
}
