/*
 * A callable that shows the menu by setting the shared visibility state to true.
 */
package com.telvovex.app.presentation.screens.detail

internal class OpenMenuAction(
    private val showMenu: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = true
    }
}
