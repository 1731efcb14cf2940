package com.telvovex.app.data.repository

import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendComplaintReport
import com.telvovex.app.data.backend.BackendComplaintRequest
import com.telvovex.app.domain.model.ComplaintCategory
import com.telvovex.app.domain.model.ComplaintPage
import com.telvovex.app.domain.model.ComplaintReport
import com.telvovex.app.domain.model.ComplaintStatus
import com.telvovex.app.domain.model.ComplaintSubmission
import com.telvovex.app.domain.repository.IComplaintRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ComplaintRepository @Inject constructor(
    private val backendApiClient: BackendApiClient,
) : IComplaintRepository {

    /**
     * The result is the report the backend returns for the new complaint, such as its case number
     * and status, not the submission echoed back.
     */
    override suspend fun submit(submission: ComplaintSubmission): ComplaintReport {
        return backendApiClient.submitComplaint(
            BackendComplaintRequest(
                category = submission.category.apiValue,
                complainantName = submission.complainantName,
                complainantContact = submission.complainantContact,
                subjectAccount = submission.subjectAccount,
                title = submission.title,
                description = submission.description,
                evidenceDescription = submission.evidenceDescription,
            )
        ).toDomain()
    }

    override suspend fun getMine(page: Int, pageSize: Int): ComplaintPage {
        val response = backendApiClient.getMyComplaintReports(page = page, pageSize = pageSize)
        // Page numbers and totals come straight from the server response without checks, and an
        // empty list yields a page with no items.
        return ComplaintPage(
            items = response.list.map { it.toDomain() },
            page = response.pagination.page,
            pageSize = response.pagination.pageSize,
            total = response.pagination.total,
            totalPages = response.pagination.totalPages,
        )
    }

    override suspend fun getDetail(id: Long): ComplaintReport {
        return backendApiClient.getComplaintReport(id).toDomain()
    }

    /**
     * A missing overdue flag becomes false, because null == true is false. The category and status
     * strings are parsed through fromApi, and all other fields are copied unchanged.
     */
    private fun BackendComplaintReport.toDomain(): ComplaintReport = ComplaintReport(
        id = id,
        caseNo = caseNo,
        category = ComplaintCategory.fromApi(category),
        status = ComplaintStatus.fromApi(status),
        complainantName = complainantName,
        complainantContact = complainantContact,
        subjectAccount = subjectAccount,
        title = title,
        description = description,
        evidenceDescription = evidenceDescription,
        receivedAt = receivedAt,
        dueAt = dueAt,
        overdue = overdue == true,
        actionTaken = actionTaken,
        resolution = resolution,
        feedbackAt = feedbackAt,
        closedAt = closedAt,
        createTime = createTime,
        updateTime = updateTime,
    )
}
