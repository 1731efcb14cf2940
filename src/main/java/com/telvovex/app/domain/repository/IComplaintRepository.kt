/*
 * Declares suspend calls to page through the caller's own complaints, fetch one report by id, and
 * submit a new one.
 */
package com.telvovex.app.domain.repository

import com.telvovex.app.domain.model.ComplaintPage
import com.telvovex.app.domain.model.ComplaintReport
import com.telvovex.app.domain.model.ComplaintSubmission

/** 投诉建议 Repository。 */
interface IComplaintRepository {
    suspend fun getMine(page: Int, pageSize: Int): ComplaintPage
    suspend fun getDetail(id: Long): ComplaintReport
    suspend fun submit(submission: ComplaintSubmission): ComplaintReport
}
