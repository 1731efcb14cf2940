package com.telvovex.app.testing

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavController
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.telvovex.app.MainActivity
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendSession
import com.telvovex.app.data.backend.BackendSessionStore
import com.telvovex.app.data.local.datastore.DevicePreferences
import com.telvovex.app.data.repository.TranscriptionRepository
import com.telvovex.app.data.worker.TranscriptionWorkerFactory
import com.telvovex.app.presentation.localization.AppLanguage
import com.telvovex.app.presentation.localization.AppLanguageManager
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app in a test the way Android does: the test class runs with
 * `@Config(application = HostedTelvoVexApplication::class)`, so TelvoVexApplication (with its Hilt
 * graph) is created first; [start] then sets the account, consent and language and launches
 * MainActivity from the launcher intent (or any intent, e.g. a push deep link). The backend
 * stand-in answers the app ([backend]); the simulated card is on air ([card]); [compose] finds the
 * app's Compose UI.
 *
 * ```
 * @get:Rule val app = AppStartRule()
 * app.start(Account.SIGNED_IN)                       // consent given, Chinese UI
 * app.navigate(Screen.Account.route); app.compose.onNodeWithText("我的").assertExists()
 * ```
 * [client] and [preferences] share the app's stores (its session, its preferences); the app's
 * singletons are reached through [transcriptionRepository].
 */
class AppStartRule : TestRule {
    /** Who is signed in when the app starts. */
    enum class Account { SIGNED_OUT, SIGNED_IN_WITHOUT_PHONE, SIGNED_IN }

    val backend = BackendTestServer()
    val card = SimulatedCardRule()
    val compose: ComposeTestRule = createEmptyComposeRule()

    val app: HostedTelvoVexApplication get() = ApplicationProvider.getApplicationContext()
    val preferences by lazy { DevicePreferences(app) }
    val client by lazy { BackendApiClient(app, BackendSessionStore(app)) }

    /** The app's own TranscriptionRepository (Hilt singleton); it holds the app's other singletons. */
    val transcriptionRepository: TranscriptionRepository
        get() = EntryPointAccessors.fromApplication(
            app, TranscriptionWorkerFactory.TranscriptionWorkerEntryPoint::class.java
        ).transcriptionRepository()

    lateinit var controller: ActivityController<MainActivity>
        private set
    val activity: MainActivity get() = controller.get()

    private val freshStores = object : ExternalResource() {
        override fun before() {
            DevicePreferencesStore.reopenAll()
            // WorkManager as the app configures it, running work at once on the test thread.
            WorkManagerTestInitHelper.initializeTestWorkManager(
                app, Configuration.Builder(app.workManagerConfiguration).setExecutor(SynchronousExecutor()).build()
            )
        }

        // The app stops; its stores are let go, so that later tests don't read this one's session.
        override fun after() {
            if (::controller.isInitialized) controller.pause().stop().destroy()
            DevicePreferencesStore.reopenAll()
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(backend).around(card).around(freshStores).around(compose).apply(base, description)

    /**
     * Signs [account] in (an e-mail account, with or without a bound phone), stores the consent
     * and the language, grants Bluetooth if [bluetooth], gives the device a phone's screen, then
     * launches MainActivity with [intent] and lets the first screen settle.
     */
    fun start(
        account: Account = Account.SIGNED_IN,
        consent: Boolean = true,
        language: AppLanguage = AppLanguage.SIMPLIFIED_CHINESE,
        bluetooth: Boolean = true,
        intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
    ): MainActivity {
        runBlocking {
            when (account) {
                Account.SIGNED_OUT -> Unit
                Account.SIGNED_IN_WITHOUT_PHONE -> signIn(phone = null)
                Account.SIGNED_IN -> signIn()
            }
            preferences.setPrivacyConsentAccepted(consent)
        }
        AppLanguageManager.set(app, language)
        if (bluetooth) SimulatedCardRule.grantBluetooth(app)
        RuntimeEnvironment.setQualifiers(PHONE_SCREEN)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
        // The session is read off the main thread: wait until the first screen (gate or home) is drawn.
        await { compose.onAllNodes(isRoot()).fetchSemanticsNodes().firstOrNull { it.children.isNotEmpty() } }
        return activity
    }

    /** Seeds an e-mail account (with [phone] bound unless null) and signs it in as the app would. */
    suspend fun signIn(email: String = EMAIL, password: String = PASSWORD, phone: String? = PHONE): BackendSession {
        backend.server.seedUser(email, password, phone)
        val captcha = client.getCaptcha()
        return client.login(email, password, captcha.captchaId, backend.server.captchaAnswer(captcha.captchaId))
    }

    /** Recreates MainActivity (a language switch does this) and lets it settle. */
    fun recreate(): MainActivity {
        controller.recreate()
        compose.waitForIdle()
        return activity
    }

    /**
     * The NavHost's controller, or null while a gate (consent, sign-in, bind phone) is shown. It is
     * found among the activity's lifecycle observers, where the NavHost registers it.
     */
    fun navController(): NavController? {
        compose.waitForIdle()
        val observers = LifecycleRegistry::class.java.getDeclaredField("observerMap")
            .apply { isAccessible = true }.get(activity.lifecycle) as Iterable<*>
        val observer = observers.map { (it as Map.Entry<*, *>).key!! }
            .firstOrNull { it.javaClass.name.startsWith(NavController::class.java.name) } ?: return null
        return observer.javaClass.declaredFields.single().apply { isAccessible = true }.get(observer) as NavController
    }

    /** The route the NavHost shows, or null while a gate is shown. */
    fun currentRoute(): String? = navController()?.currentDestination?.route

    /** Opens [route] in the NavHost, as a screen's navigation would. */
    fun navigate(route: String) {
        navController()!!.navigate(route)
        compose.waitForIdle()
    }

    /** Waits (main looper and background work) until [probe] gives a value. */
    fun <T : Any> await(timeoutMs: Long = 20_000, probe: () -> T?): T = card.await(timeoutMs) {
        compose.waitForIdle()
        probe()
    }

    /** Waits until a node with [text] (or, with [substring], containing it) is shown; that node. */
    fun awaitText(text: String, substring: Boolean = false) =
        await { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().firstOrNull() }

    /** Whether a node with [text] (or, with [substring], containing it) is shown now. */
    fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** The node with [value]. */
    fun text(value: String): SemanticsNodeInteraction = compose.onNodeWithText(value)

    /** Scrolls to the node with [value] and taps it. */
    fun tap(value: String) = text(value).performScrollTo().performClick()

    /** The app's stored recording named [name], or null. */
    fun recording(name: String) =
        runBlocking { transcriptionRepository.recordingFilesDao.getAllRecordings().first() }.firstOrNull { it.fileName == name }

    companion object {
        const val EMAIL = "tester@example.com"
        const val PASSWORD = "secret123"
        const val PHONE = "13800138000"

        /**
         * A phone's screen: Robolectric's default, 320 × 470 dp, cuts the sign-in form and dialogs
         * short; a width other than 320 dp makes a dialog holding a text field re-layout forever
         * (robolectric/robolectric#8460), so only the height grows.
         */
        const val PHONE_SCREEN = "+w320dp-h891dp"
    }
}
