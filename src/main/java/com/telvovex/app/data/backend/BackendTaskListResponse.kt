/*
 * Pairs one page of backend tasks with its pagination data.
 */
package com.telvovex.app.data.backend

data class BackendTaskListResponse(
    val list: List<BackendTaskResponse>,
    val pagination: BackendPagination
)
