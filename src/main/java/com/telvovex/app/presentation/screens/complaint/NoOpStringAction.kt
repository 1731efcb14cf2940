/*
 * Text-change callback that ignores every value, so any field it is attached to keeps its current
 * text.
 */
package com.telvovex.app.presentation.screens.complaint

internal object NoOpStringAction : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
