/*
 * Adapts a Compose string state into a (String) -> Unit callback for the complainant name.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.compose.runtime.MutableState

private class ComplainantNameSetter(
    private val complainantName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Writing .value lets composables that read this state recompose.
        complainantName.value = value
    }
}
