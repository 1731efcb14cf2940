/*
 * Exposes the subject account state as a (String) -> Unit callback that overwrites it.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.compose.runtime.MutableState

private class SubjectAccountSetter(
    private val subjectAccount: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Writing .value lets composables that read this state recompose.
        subjectAccount.value = value
    }
}
