/*
 * Exposes the evidence description state as a (String) -> Unit callback that overwrites it.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.compose.runtime.MutableState

private class EvidenceDescriptionSetter(
    private val evidenceDescription: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // The latest value wins and earlier input is discarded.
        evidenceDescription.value = value
    }
}
