package com.telvovex.app.presentation.screens.hotword

object HotwordDefaultContentType : Function1<Any?, Any?> {
    /** Returns no content type for any item. */
    override fun invoke(item: Any?): Any? = null
}
