/*
 * Draws the dropdown's standard trailing arrow, whose direction follows the categoryExpanded
 * state.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CategoryTrailingIcon(private val categoryExpanded: MutableState<Boolean>) {

    @Composable
    operator fun invoke() {
        // The state is read during composition, so a change to categoryExpanded recomposes the
        // icon and flips the arrow.
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = categoryExpanded.value)
    }
}
