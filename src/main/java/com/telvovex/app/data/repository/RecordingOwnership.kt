/*
 * Grants access only to a positive owner id equal to userId; a null owner denies.
 */
package com.telvovex.app.data.repository

object RecordingOwnership {
    fun canAccess(ownerUserId: Long?, userId: Long?): Boolean =
        ownerUserId != null && ownerUserId > 0L && ownerUserId == userId
}
