/*
 * Callback that closes the category menu by setting categoryExpanded to false, whatever its
 * previous value.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.compose.runtime.MutableState

private class CollapseCategoryMenu(private val categoryExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        categoryExpanded.value = false
    }
}
