/*
 * A no-argument callback whose invoke has no effect at all.
 */
package com.telvovex.app.presentation.screens.settings

private class OtaUpdateScreenNoOp : () -> Unit {
    override fun invoke() {
    }
}
