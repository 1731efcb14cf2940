/*
 * Holds a code, display name and description for one speaker-count choice.
 */
package com.telvovex.app.data.network

data class SpeakerCountOption(
    val code: String,
    val name: String,
    val description: String
)
