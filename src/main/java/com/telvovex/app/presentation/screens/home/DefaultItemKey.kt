/*
 * A key function that ignores its argument and always returns null.
 */
package com.telvovex.app.presentation.screens.home

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
