/*
 * Drives MainActivity through AppStartRule. Each test starts the app with an account, consent and
 * language state, then acts on Compose nodes found by their visible texts. It checks the route,
 * the stored preferences or the stored recordings. The session and the database are read off the
 * main thread, so app.await polls a probe until it gives a value. A null currentRoute means a gate
 * (consent, sign-in or bind phone) is shown instead of the NavHost.
 */
package com.telvovex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.telvovex.app.presentation.localization.AppLanguage
import com.telvovex.app.presentation.localization.AppLanguageManager
import com.telvovex.app.presentation.navigation.Screen
import com.telvovex.app.presentation.viewmodel.AuthUiState
import com.telvovex.app.presentation.viewmodel.AuthViewModel
import com.telvovex.app.testing.AppStartRule
import com.telvovex.app.testing.AppStartRule.Account
import com.telvovex.app.testing.HostedTelvoVexApplication
import com.telvovex.app.testing.transcribeRecording
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's start through MainActivity: consent, the sign-in and bind-phone gates, home, language, push taps. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTelvoVexApplication::class)
class MainActivityTest {
    @get:Rule
    val app = AppStartRule()

    /**
     * Takes the first emission of the DAO's recordings Flow, which is the list stored at this
     * moment.
     */
    private fun recordings() = runBlocking { app.transcriptionRepository.recordingFilesDao.getAllRecordings().first() }

    @Test
    fun agreeingToPrivacySeedsTheDemoRecordingOnce() {
        app.start(Account.SIGNED_OUT, consent = false)
        // Without consent, no recording has been seeded yet.
        assertEquals(emptyList<Any>(), recordings())

        app.compose.onNodeWithText("同意").performClick()

        // Seeding finishes off the main thread, so the test waits until the list is non-empty.
        app.await { recordings().takeIf { it.isNotEmpty() } }
        app.compose.onNodeWithText("同意").assertDoesNotExist()
        assertTrue(runBlocking { app.preferences.privacyConsentAccepted.first() })
        // After recreating, exactly one demo recording remains: consent is already stored, so
        // seeding is not repeated.
        app.recreate()
        assertEquals(listOf("demo_recording.wav"), recordings().map { it.fileName })
    }

    @Test
    fun exitingThePrivacyDialogClosesTheApp() {
        val activity = app.start(Account.SIGNED_OUT, consent = false)
        app.compose.onNodeWithText("退出").performClick()
        // Choosing exit finishes the activity and leaves consent stored as false.
        assertTrue(activity.isFinishing)
        assertEquals(false, runBlocking { app.preferences.privacyConsentAccepted.first() })
    }

    @Test
    fun signedOutShowsSignInAndSigningInByPhoneOpensHome() {
        val activity = app.start(Account.SIGNED_OUT)
        app.awaitText("邮箱登录")
        // There is no NavHost route yet, because the sign-in gate covers it.
        assertNull(app.currentRoute())

        val auth = ViewModelProvider(activity)[AuthViewModel::class.java]
        // captchaId stays empty until the captcha loads. ifEmpty turns that into null, so await
        // keeps polling.
        val captchaId = app.await { (auth.uiState.value as AuthUiState.AuthForm).captchaId.ifEmpty { null } }
        app.compose.onNodeWithText("手机号").performTextInput(AppStartRule.PHONE)
        // The test backend gives the answer for the captcha id the form is showing.
        app.compose.onNodeWithText("图形验证码").performTextInput(app.backend.server.captchaAnswer(captchaId))
        app.compose.onNodeWithText("发送验证码").performClick()
        // runCatching counts a throw the same as null, so await retries until the backend has
        // issued an SMS code for the phone.
        val code = app.await { runCatching { app.backend.server.lastSmsCode(AppStartRule.PHONE) }.getOrNull() }
        app.compose.onNodeWithText("短信验证码").performTextInput(code)
        app.compose.onNodeWithText("登录").performClick()
        // Without the agreement ticked, the dialog asks for it and then signs in.
        app.compose.onNodeWithText("同意并继续").performClick()

        assertEquals(Screen.Home.route, app.await { app.currentRoute() })
    }

    @Test
    fun signedInWithoutPhoneMustBindOneBeforeHome() {
        app.start(Account.SIGNED_IN_WITHOUT_PHONE)
        app.compose.onNodeWithText("为了账号安全，请绑定手机号后继续").assertExists()
        assertNull(app.currentRoute())

        app.compose.onNodeWithText("手机号").performTextInput("13900139000")
        app.compose.onNodeWithText("发送验证码").performClick()
        val code = app.await { runCatching { app.backend.server.lastSmsCode("13900139000") }.getOrNull() }
        app.compose.onNodeWithText("短信验证码").performTextInput(code)
        app.compose.onNodeWithText("确认绑定").performClick()

        assertEquals(Screen.Home.route, app.await { app.currentRoute() })
    }

    @Test
    fun signedInWithPhoneStartsAtHome() {
        app.start(Account.SIGNED_IN)
        assertEquals(Screen.Home.route, app.await { app.currentRoute() })
    }

    @Test
    fun switchingToEnglishShowsEnglish() {
        app.start(Account.SIGNED_OUT)
        app.compose.onNodeWithText("邮箱登录").assertExists()

        // The language is set on the application and takes effect once the activity is recreated.
        AppLanguageManager.set(app.app, AppLanguage.ENGLISH)
        app.recreate()

        app.compose.onNodeWithText("Sign in with Email").assertExists()
        app.compose.onNodeWithText("邮箱登录").assertDoesNotExist()
    }

    @Test
    fun pushTapOpensTheRecordingOfItsTask() = runBlocking {
        app.start(Account.SIGNED_IN)
        // Uploaded and transcribed: the backend holds a task for the recording.
        val (fileId, taskId) = app.transcribeRecording("meeting.wav")

        // newIntent hands the deep link to the running activity. The task id is in the path and
        // the event type is in the query.
        app.controller.newIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("recapmind://transcription/task/$taskId?eventType=TRANSCRIBE_COMPLETED"))
        )

        // Waits until the top of the back stack is RecordingDetail. Its recordingId argument must
        // equal the local id that transcribeRecording returned.
        app.await { app.navController()!!.currentBackStackEntry?.takeIf { it.destination.route == Screen.RecordingDetail.route } }
        assertEquals(fileId, app.navController()!!.currentBackStackEntry!!.arguments!!.getLong("recordingId"))
    }
}
