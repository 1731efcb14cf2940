/*
 * Tests the complaint screens reached from the account. openWith signs in and submits the
 * requested number of complaints straight through the client. It then goes from home to the
 * account and its complaints row, and checks that the route became Screen.Complaint. The tests
 * cover paging at twenty complaints a page, the submit form's required fields and the detail
 * dialog.
 */
package com.telvovex.app.presentation.screens.complaint

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.telvovex.app.data.backend.BackendComplaintRequest
import com.telvovex.app.presentation.navigation.Screen
import com.telvovex.app.testing.AppStartRule
import com.telvovex.app.testing.AppStartRule.Account
import com.telvovex.app.testing.HostedTelvoVexApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Complaints from the app's start: listed page by page, submitted, opened. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTelvoVexApplication::class)
class ComplaintScreenTest {
    @get:Rule
    val app = AppStartRule()

    /** Signs in, submits complaints titled 投诉1..[count] (the last is newest) and opens the complaints from the account. */
    private fun openWith(count: Int) {
        app.start(Account.SIGNED_IN)
        runBlocking {
            // Complaints are sent in order, so 投诉N is the newest; each one's contact is 138-N,
            // which the detail test looks for.
            for (i in 1..count) {
                app.client.submitComplaint(BackendComplaintRequest("SERVICE", null, "138-$i", null, "投诉$i", "内容$i", null))
            }
        }
        // As the user goes: the account (home's user chip), its complaints row.
        app.await { app.navController() }
        app.navigate(Screen.Account.route)
        app.awaitText("投诉与建议")
        app.compose.onNodeWithText("投诉与建议").performScrollTo().performClick()
        // Waits until the route leaves the account, then requires it to be the complaints route.
        assertEquals(Screen.Complaint.route, app.await { app.currentRoute()?.takeIf { it != Screen.Account.route } })
    }

    @Test
    fun complaintsAreListedAndTheNextPageLoadsAtTheEnd() {
        openWith(21)
        // With 21 complaints the newest shows first, and 投诉1, the oldest, falls on the second
        // page, so it is absent before any scrolling.
        app.awaitText("投诉21")
        app.compose.onNodeWithText("投诉1").assertDoesNotExist()

        // Twenty to a page; the end of the list (past the twentieth, a sentinel while more pages
        // remain) asks for the second.
        val list = app.compose.onNode(hasScrollAction())
        // Scrolling to index 19 is retried until 投诉1 appears, which means the second page has been
        // loaded and appended.
        app.await { list.performScrollToIndex(19); app.compose.onAllNodesWithText("投诉1").fetchSemanticsNodes().firstOrNull() }
    }

    @Test
    fun complaintIsSubmittedWithTitleAndTextRequired() {
        openWith(0)
        app.awaitText("暂无投诉记录")
        app.compose.onAllNodesWithText("提交投诉")[0].performClick()

        app.compose.onNodeWithText("投诉标题 *").performTextInput("录音外泄")
        // With only the title filled, submit stays disabled; it is enabled once the content is
        // filled too.
        app.compose.onNodeWithText("提交").assertIsNotEnabled()
        app.compose.onNodeWithText("投诉内容 *").performTextInput("他人看到了我的录音")
        app.compose.onNodeWithText("联系方式").performTextInput("13800138000")
        app.compose.onNodeWithText("提交").assertIsEnabled().performClick()

        app.awaitText("投诉提交成功")
        app.awaitText("录音外泄")
        // The report is read back as page 1 of size 20, and it must be the only one.
        val report = runBlocking { app.client.getMyComplaintReports(1, 20).list.single() }
        // The screen sends category SERVICE together with the typed content and contact.
        assertEquals(Triple("SERVICE", "他人看到了我的录音", "13800138000"), Triple(report.category, report.description, report.complainantContact))
    }

    @Test
    fun complaintDetailOpens() {
        openWith(1)
        app.awaitText("投诉1")
        app.compose.onNodeWithText("投诉1").performClick()

        app.awaitText("投诉详情")
        app.compose.onNodeWithText("138-1").assertExists()
        app.compose.onNodeWithText("处理时限").assertExists()
        app.compose.onNodeWithText("关闭").performClick()
        app.compose.onNodeWithText("投诉详情").assertDoesNotExist()
    }
}
