/*
 * Drives the hotword table screens through the running app under Robolectric, signed in, against
 * the backend the rule hosts. openWith stores tables straight through the client before
 * navigating, so each test starts with known rows. tables() reads the stored state back through
 * the same client, so each test checks what the backend kept and not only what the screen shows.
 * Waits go through app.await with blocks that give null until the wanted state holds (takeIf,
 * firstOrNull). That turns a false check or an empty list into "keep waiting".
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.telvovex.app.data.backend.BackendCreateHotwordTableRequest
import com.telvovex.app.data.backend.BackendHotWord
import com.telvovex.app.data.backend.BackendHotwordTable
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

/** Hotword tables from the app's start: listed, created (after the form's checks), edited, set as default, deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTelvoVexApplication::class)
class HotwordScreensTest {
    @get:Rule
    val app = AppStartRule()

    /**
     * Reads the tables the backend holds through the client rather than the screen, with arguments
     * 1 and 100, so assertions check what was stored.
     */
    private fun tables(): List<BackendHotwordTable> = runBlocking { app.client.getHotwordTables(1, 100).list }

    /** Signs in, stores tables [names] (three words each) and opens the hotword tables. */
    private fun openWith(vararg names: String) {
        app.start(Account.SIGNED_IN)
        runBlocking {
            names.forEach {
                // Each table's description is its name plus " 用" and each holds the same three
                // words. That is why every row shows "3 个热词" and why the edit form parses 3 words.
                app.client.createHotwordTable(BackendCreateHotwordTableRequest(it, "$it 用", null, listOf("甲", "乙", "丙").map(::BackendHotWord)))
            }
        }
        // The settings screen's hotword row leads here.
        app.navigate(Screen.HotwordManage.route)
    }

    @Test
    fun tablesAreListed() {
        openWith("会议词表", "产品词表")

        // Two edit buttons, one per row, mean both stored tables have loaded; takeIf turns any
        // other count into null so the wait goes on.
        app.await { app.compose.onAllNodesWithContentDescription("编辑").fetchSemanticsNodes().size.takeIf { it == 2 } }
        app.compose.onNodeWithText("产品词表").assertExists()
        app.compose.onNodeWithText("会议词表 用").assertExists()
        // Both rows show the count of their three stored words.
        assertEquals(2, app.compose.onAllNodesWithText("3 个热词").fetchSemanticsNodes().size)
    }

    @Test
    fun tableIsCreatedOnceTheFormAndTheBackendAccept() {
        openWith("会议词表")
        // Waits for the stored table's row so the list has loaded before the create button is
        // used.
        app.await { app.compose.onAllNodesWithContentDescription("编辑").fetchSemanticsNodes().firstOrNull() }
        app.compose.onNodeWithContentDescription("创建词表").performClick()
        app.compose.onNodeWithText("新增热词表").assertExists()

        // The checks run in order: an empty name is reported first, and only once a name is typed
        // is a missing word reported.
        app.compose.onNodeWithText("保存").performClick()
        app.compose.onNodeWithText("热词表名称不能为空").assertExists()
        val name = app.compose.onNodeWithText("热词表名称")
        name.performTextInput("会议词表")
        app.compose.onNodeWithText("保存").performClick()
        app.compose.onNodeWithText("请至少输入一个热词").assertExists()
        // An unfinished word counts too: sixteen characters are one too many.
        val input = app.compose.onNodeWithText("输入热词（逗号分隔，自动标签为5）")
        input.performTextInput("一二三四五六七八九十一二三四五六")
        app.compose.onNodeWithText("保存").performClick()
        // The error quotes the whole offending word, all sixteen characters.
        app.awaitText("热词「一二三四五六七八九十一二三四五六」超过 15 个字符")

        input.performTextClearance()
        // A full-width comma and an ASCII comma both split words, and the trailing comma leaves no
        // empty word, so this input gives exactly two words.
        input.performTextInput("录音卡，转写,")
        app.compose.onNodeWithText("描述（可选，App 仅展示）").performTextInput("客户名")
        app.compose.onNodeWithText("保存").performClick()
        // The backend refuses a second table of the same name; the form stays.
        app.awaitText("热词表名称已存在")
        // The same name field is reused; replacement drops the rejected name before the new one
        // goes in.
        name.performTextReplacement("客户词表")
        app.compose.onNodeWithText("保存").performClick()

        // The new name also sits in the form's field, so the wait also requires the list's route,
        // which is reached only after the form closes.
        app.await { app.compose.onAllNodesWithText("客户词表").fetchSemanticsNodes().firstOrNull()?.takeIf { app.currentRoute() == Screen.HotwordManage.route } }
        val table = tables().single { it.name == "客户词表" }
        assertEquals("客户名", table.description)
        // Words keep their typed order and each gets the language tag "zh".
        assertEquals(listOf("录音卡" to "zh", "转写" to "zh"), table.hotWords!!.map { it.text to it.lang })
    }

    @Test
    fun tableIsEdited() {
        openWith("会议词表")
        app.await { app.compose.onAllNodesWithContentDescription("编辑").fetchSemanticsNodes().firstOrNull() }
        app.compose.onNodeWithContentDescription("编辑").performClick()

        // The loaded table fills the form.
        app.awaitText("会议词表")
        app.compose.onNodeWithText("编辑热词表").assertExists()
        // The three stored words count as already parsed when the form opens.
        app.compose.onNodeWithText("已解析 3 个热词").assertExists()
        app.compose.onNodeWithText("会议词表").performTextReplacement("周会词表")
        // The trailing comma completes the new word, which is appended after the stored three,
        // giving the "4 个热词" count and the order checked below.
        app.compose.onNodeWithText("输入热词（逗号分隔，自动标签为5）").performTextInput("Recap Mind,")
        app.compose.onNodeWithText("保存").performClick()

        app.await { app.compose.onAllNodesWithText("周会词表").fetchSemanticsNodes().firstOrNull()?.takeIf { app.currentRoute() == Screen.HotwordManage.route } }
        app.compose.onNodeWithText("4 个热词").assertExists()
        assertEquals(listOf("甲", "乙", "丙", "Recap Mind"), tables().single().hotWords!!.map { it.text })
    }

    @Test
    fun tableIsSetAsDefault() {
        openWith("会议词表")
        app.await { app.compose.onAllNodesWithContentDescription("设为默认").fetchSemanticsNodes().firstOrNull() }
        // A newly stored table starts without the default mark.
        app.compose.onNodeWithText("默认").assertDoesNotExist()

        app.compose.onNodeWithContentDescription("设为默认").performClick()

        app.awaitText("默认")
        // Once a table is default, its row no longer offers the action.
        app.compose.onNodeWithContentDescription("设为默认").assertDoesNotExist()
        // The backend keeps the default flag as the number 1.
        assertEquals(1, tables().single().isDefault)
    }

    @Test
    fun tableIsDeletedOnlyOnceConfirmed() {
        openWith("会议词表")
        app.await { app.compose.onAllNodesWithContentDescription("删除").fetchSemanticsNodes().firstOrNull() }
        app.compose.onNodeWithContentDescription("删除").performClick()
        app.compose.onNodeWithText("确定要删除「会议词表」热词表吗？此操作不可撤销。").assertExists()
        // Cancelling closes the dialog and leaves the one table stored.
        app.compose.onNodeWithText("取消").performClick()
        app.compose.onNodeWithText("确认删除").assertDoesNotExist()
        assertEquals(1, tables().size)

        app.compose.onNodeWithContentDescription("删除").performClick()
        // This matches the dialog's confirm button by its text "删除"; the row's icon uses that word
        // only as a content description, so the two don't clash.
        app.compose.onNodeWithText("删除").performClick()

        // The empty-list message shows once the last table is gone.
        app.awaitText("暂无热词表，点击右上角 + 新增")
        assertEquals(emptyList<BackendHotwordTable>(), tables())
    }
}
