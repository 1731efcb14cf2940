/*
 * Always returns null, so every item gets the same null content type.
 */
package com.telvovex.app.presentation.screens.settings

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
