/*
 * Adapts a Compose string state into a plain (String) -> Unit callback for the complainant
 * contact.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.compose.runtime.MutableState

private class ComplainantContactSetter(
    private val complainantContact: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Each call replaces the whole stored text.
        complainantContact.value = value
    }
}
