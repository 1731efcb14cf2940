package com.telvovex.app.presentation.screens.detail

/** Content type of a template-choice list item: always absent. */
internal object NullContentType : (Any) -> Nothing? {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(o: Any): Nothing? = null
}
