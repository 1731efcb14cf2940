/*
 * Groups one page of complaint reports with the pagination details beside it.
 */
package com.telvovex.app.data.backend

data class BackendComplaintListResponse(
    val list: List<BackendComplaintReport>,
    val pagination: BackendPagination
)
