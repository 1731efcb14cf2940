/*
 * Submits two complaints to BackendTestServer through ComplaintRepository, then reads them back a
 * page at a time and as detail. The page check shows the listing is ordered newest first and is
 * split by pageSize.
 */
package com.telvovex.app.data.repository

import androidx.test.core.app.ApplicationProvider
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendSessionStore
import com.telvovex.app.domain.model.ComplaintCategory
import com.telvovex.app.domain.model.ComplaintStatus
import com.telvovex.app.domain.model.ComplaintSubmission
import com.telvovex.app.testing.BackendTestServer
import com.telvovex.app.testing.EntryPointTestApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = EntryPointTestApplication::class)
class ComplaintRepositoryTest {
    @get:Rule
    val backend = BackendTestServer()

    private val app = ApplicationProvider.getApplicationContext<EntryPointTestApplication>()
    private val client = BackendApiClient(app, BackendSessionStore(app))

    @Test
    fun submittedComplaintsArePagedAndReadBack() = runBlocking {
        // Logging out first clears any session left in the shared session store, so signIn starts
        // from no session.
        client.logout()
        backend.signIn(client)
        val repository = ComplaintRepository(client)
        val first = repository.submit(
            ComplaintSubmission(ComplaintCategory.PRIVACY, "张三", null, null, "录音外泄", "他人账号看到了我的录音", null)
        )
        repository.submit(ComplaintSubmission(ComplaintCategory.SERVICE, null, null, null, "转写慢", "等了很久", null))

        // Two complaints with pageSize 1 make two pages. Page 2 is expected to hold the first one
        // submitted, so page 1 holds the newer SERVICE complaint.
        val secondPage = repository.getMine(page = 2, pageSize = 1)

        assertEquals(listOf(first.id), secondPage.items.map { it.id })
        assertEquals(2 to 2, secondPage.total to secondPage.totalPages)
        val detail = repository.getDetail(first.id)
        // A newly submitted complaint is read back as PENDING with the category it was given.
        assertEquals(ComplaintCategory.PRIVACY to ComplaintStatus.PENDING, detail.category to detail.status)
        assertEquals("张三", detail.complainantName)
    }
}
