/*
 * Holds one page of complaint reports with its paging counts.
 */
package com.telvovex.app.domain.model

data class ComplaintPage(
    val items: List<ComplaintReport>,
    val page: Int,
    val pageSize: Int,
    val total: Int,
    val totalPages: Int
)
