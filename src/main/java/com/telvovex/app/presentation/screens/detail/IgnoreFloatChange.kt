/*
 * One shared callback that accepts a Float and discards it.
 */
package com.telvovex.app.presentation.screens.detail

internal object IgnoreFloatChange : (Float) -> Unit {

    override fun invoke(it: Float) {
    }
}
