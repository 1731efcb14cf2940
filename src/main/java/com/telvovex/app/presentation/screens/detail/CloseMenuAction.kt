/*
 * A callable that hides the menu by writing false into the shared menu-visibility state.
 */
package com.telvovex.app.presentation.screens.detail

internal class CloseMenuAction(
    private val showMenu: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
    }
}
