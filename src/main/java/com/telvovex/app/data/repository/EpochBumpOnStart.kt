/*
 * Adds one to a map value; null becomes 1, so compute always keeps the entry.
 */
package com.telvovex.app.data.repository

internal object EpochBumpOnStart : (Long, Long?) -> Long {
    override operator fun invoke(key: Long, value: Long?): Long = (value ?: 0L) + 1L
}
