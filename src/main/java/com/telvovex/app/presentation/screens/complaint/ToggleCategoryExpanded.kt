/*
 * Expansion callback that flips categoryExpanded on each call.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.compose.runtime.MutableState

private class ToggleCategoryExpanded(private val categoryExpanded: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // The argument is ignored: if categoryExpanded is true, it becomes false even when value
        // is true.
        categoryExpanded.value = !categoryExpanded.value
    }
}
