/*
 * Stateless singleton callback that has no effect; one instance serves all uses.
 */
package com.telvovex.app.presentation.screens.detail

internal object SummaryEditNoOp : () -> Unit {
    // Intentionally does nothing.
    override fun invoke() {
    }
}
