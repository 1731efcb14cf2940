package com.telvovex.app.presentation.screens.complaint

private object NoOpStringAction : (String) -> Unit {
    /**
     * The category field is read-only, so any text change is discarded.
     */
    override fun invoke(value: String) = Unit
}
