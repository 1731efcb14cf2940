/*
 * Saves the accepted privacy consent through the activity's device preferences. If the save fails,
 * it clears the in-flight flag and shows a translated toast so the user can retry.
 */
package com.telvovex.app

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.telvovex.app.presentation.localization.UiTranslator
import java.util.concurrent.CancellationException

internal suspend fun persistPrivacyConsent(
    activity: MainActivity,
    isConsentWriteInFlight: MutableState<Boolean>,
) {
    try {
        activity.devicePreferences.setPrivacyConsentAccepted(true)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a save failure.
        throw e
    } catch (e: Exception) {
        // Reset only on failure. After a successful save, the flag keeps whatever value the caller
        // set.
        isConsentWriteInFlight.value = false
        Toast.makeText(
            activity,
            UiTranslator.translate(activity, "保存隐私同意失败，请重试"),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
