package com.telvovex.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendSession
import com.telvovex.app.data.config.AppServerConfig
import com.telvovex.app.data.local.datastore.DevicePreferences
import com.telvovex.app.domain.repository.ITranscriptionRepository
import com.telvovex.app.domain.usecase.SeedDemoRecordingUseCase
import com.telvovex.app.presentation.components.PrivacyConsentDialog
import com.telvovex.app.presentation.localization.UiTranslator
import com.telvovex.app.presentation.navigation.Screen
import com.telvovex.app.presentation.navigation.TelvoVexNavHost
import com.telvovex.app.presentation.screens.auth.AuthScreen
import com.telvovex.app.presentation.screens.auth.openUrl
import com.telvovex.app.presentation.screens.bindphone.BindPhoneScreen
import com.telvovex.app.presentation.theme.TelvoVexTheme
import com.telvovex.app.push.PushCoordinator
import com.telvovex.app.push.PushNavigationRequest
import com.telvovex.app.push.PushNavigationTarget
import com.telvovex.app.push.PushNavigationViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * The app's single activity: hosts the Compose tree (consent, sign-in gate, bind-phone gate, then
 * the navigation graph) and turns push taps arriving as intents into navigation.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject
    lateinit var devicePreferences: DevicePreferences

    @Inject
    lateinit var backendApiClient: BackendApiClient

    @Inject
    lateinit var pushCoordinator: PushCoordinator

    @Inject
    lateinit var transcriptionRepository: ITranscriptionRepository

    @Inject
    lateinit var seedDemoRecordingUseCase: SeedDemoRecordingUseCase

    /** Resolves push taps to a destination; RootContent navigates once the graph is shown. */
    internal val pushNavigationViewModel: PushNavigationViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handlePushIntent(intent)
        setContent {
            TelvoVexTheme {
                OnCreateSurface()
            }
        }
    }

    /**
     * The launcher activity is reused for push taps while it runs; setIntent keeps getIntent() in
     * step, as in WXEntryActivity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handlePushIntent(intent)
    }

    // The request is consumed so that a recreated activity does not navigate a second time.
    private fun handlePushIntent(intent: Intent?) {
        val request = PushNavigationRequest.from(intent) ?: return
        PushNavigationRequest.consume(intent)
        pushNavigationViewModel.handle(request)
    }

    /**
     * Sign-in state as RootContent gates on it, mapped from BackendApiClient.sessionFlow by
     * RootContentSessionFlow.
     */
    sealed interface SessionLoadState {
        /** The session store has not answered yet: nothing is shown. */
        data object Loading : SessionLoadState

        data object Unauthenticated : SessionLoadState

        data class Authenticated(val session: BackendSession) : SessionLoadState
    }
}

/**
 * The app's root: the privacy consent dialog until it is agreed to (seeding the demo recording
 * once it is), over the sign-in screen while signed out, the bind-phone screen while the account
 * has no phone, else the navigation graph starting at home. Push registration follows the session.
 */
@Composable
internal fun MainActivity.RootContent() {
    val scope = rememberCoroutineScope()
    val privacyConsentAccepted = remember { devicePreferences.privacyConsentAccepted }
        .collectAsState(initial = null)
    val isConsentWriteInFlight = remember { mutableStateOf(false) }
    val sessionState by remember { RootContentSessionFlow(backendApiClient.sessionFlow) }
        .collectAsState(initial = MainActivity.SessionLoadState.Loading)

    LaunchedEffect(privacyConsentAccepted.value) {
        seedDemoRecordingOnConsent(privacyConsentAccepted, this@RootContent)
    }

    val signedIn = when (sessionState) {
        MainActivity.SessionLoadState.Loading -> null
        MainActivity.SessionLoadState.Unauthenticated -> false
        is MainActivity.SessionLoadState.Authenticated -> true
    }
    LaunchedEffect(signedIn) {
        when (signedIn) {
            true -> pushCoordinator.initializeAndRegister()
            false -> pushCoordinator.stopPush()
            null -> Unit
        }
    }

    when (val state = sessionState) {
        MainActivity.SessionLoadState.Loading -> Unit
        MainActivity.SessionLoadState.Unauthenticated -> AuthScreen()
        is MainActivity.SessionLoadState.Authenticated ->
            if (!state.session.phoneBound) {
                BindPhoneScreen()
            } else {
                val navController = rememberNavController()
                PushNavigationEffect(navController)
                TelvoVexNavHost(navController)
            }
    }

    if (privacyConsentAccepted.value == false) {
        PrivacyConsentDialog(
            onAgree = {
                // One write at a time; persistPrivacyConsent clears the flag only on failure.
                if (!isConsentWriteInFlight.value) {
                    isConsentWriteInFlight.value = true
                    scope.launch { persistPrivacyConsent(this@RootContent, isConsentWriteInFlight) }
                }
            },
            onExit = { finish() },
            onOpenTerms = { openUrl(this, AppServerConfig.termsUrl) },
            onOpenPrivacy = { openUrl(this, AppServerConfig.privacyUrl) },
        )
    }
}

/**
 * Navigates to where a push tap leads once PushNavigationViewModel has resolved it: the recording
 * detail, or the task list when no local recording matches; an error is shown as a toast.
 */
@Composable
private fun MainActivity.PushNavigationEffect(navController: NavHostController) {
    val target by pushNavigationViewModel.target.collectAsState()
    LaunchedEffect(target) {
        when (val current = target) {
            null -> return@LaunchedEffect
            is PushNavigationTarget.RecordingDetail ->
                navController.navigate(Screen.RecordingDetail.createRoute(current.recordingId))
            PushNavigationTarget.TranscribeTaskList ->
                // Single top: a task tapped on the list itself leaves one list, not a second.
                navController.navigate(Screen.TranscribeTaskList.route) { launchSingleTop = true }
            is PushNavigationTarget.Error -> Toast.makeText(
                this@PushNavigationEffect,
                UiTranslator.translate(this@PushNavigationEffect, current.message),
                Toast.LENGTH_SHORT,
            ).show()
        }
        pushNavigationViewModel.clearTarget()
    }
}
