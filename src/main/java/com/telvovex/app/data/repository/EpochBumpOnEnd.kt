/*
 * Remapping function that adds one to a Long value, treating null as zero.
 */
package com.telvovex.app.data.repository

internal object EpochBumpOnEnd : (Long, Long?) -> Long {
    override operator fun invoke(key: Long, value: Long?): Long = (value ?: 0L) + 1L
}
