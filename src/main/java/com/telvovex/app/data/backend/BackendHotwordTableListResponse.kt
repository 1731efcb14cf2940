/*
 * One page of hot word tables, paired with its pagination details.
 */
package com.telvovex.app.data.backend

data class BackendHotwordTableListResponse(
    val list: List<BackendHotwordTable>,
    val pagination: BackendPagination
)
