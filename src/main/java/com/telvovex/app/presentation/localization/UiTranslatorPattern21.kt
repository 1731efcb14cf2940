/*
 * Translates a delete button label with a count into "Delete (N)"; the parentheses must be ASCII,
 * not full-width.
 */
package com.telvovex.app.presentation.localization

internal object UiTranslatorPattern21 : (String) -> String? {
    override fun invoke(input: String): String? {
        val match = Regex("^删除\\((\\d+)\\)$").matchEntire(input) ?: return null
        return "Delete (${match.groupValues[1]})"
    }
}
