package com.telvovex.app.data.backend

/** 分页信息。 */
data class BackendPagination(
    val page: Int,
    val pageSize: Int,
    val total: Int,
    val totalPages: Int
)
