/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package com.telvovex.app.presentation.screens.detail

val DefaultContentType: (Any?) -> Nothing? = { null }
