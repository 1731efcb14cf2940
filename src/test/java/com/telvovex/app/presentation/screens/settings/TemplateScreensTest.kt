/*
 * Drives the summary template screens and reads the app's transcription repository directly to
 * check stored templates and the current choice. open starts the app, waits for home, navigates,
 * and waits for a system template's name, so every test begins on a loaded screen. tapOnCard finds
 * a button among the children of a template's card by content description, waiting until it can be
 * found. The tests cover choosing from settings, the form's checks, creating, renaming and
 * deleting an own template, and copying a system one.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.telvovex.app.presentation.navigation.Screen
import com.telvovex.app.testing.AppStartRule
import com.telvovex.app.testing.HostedTelvoVexApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Summary prompt templates from the app's start, signed in: chosen in settings, listed, created, edited, copied, deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTelvoVexApplication::class)
class TemplateScreensTest {
    @get:Rule
    val app = AppStartRule()

    /** The template's button with this description (edit "编辑", copy "自定义", delete "删除"). */
    private fun tapOnCard(name: String, description: String) {
        // filterToOne throws unless exactly one child has the description; runCatching turns that
        // into null so the await keeps trying until the card's button exists.
        val button = { app.compose.onNodeWithText(name).onChildren().filterToOne(hasContentDescription(description)) }
        app.await { runCatching { button().fetchSemanticsNode() }.getOrNull() }
        button().performClick()
    }

    private fun save() = app.compose.onNodeWithContentDescription("保存").performClick()

    private fun templates() = runBlocking { app.transcriptionRepository.getAllTemplates() }

    private fun currentTemplateId() = runBlocking { app.transcriptionRepository.getCurrentTemplateId() }

    /** Starts the app and, once home shows (the session is read in the background), opens [route]. */
    private fun open(route: String) {
        app.start()
        app.await { app.currentRoute()?.takeIf { it == Screen.Home.route } }
        app.navigate(route)
        // "会议" is a system template's name, taken as a sign that the screen has loaded.
        app.awaitText("会议")
    }

    private fun openTemplates() = open(Screen.TemplateManage.route)

    @Test
    fun summaryTemplateChosenFromSettingsIsShownThere() {
        open(Screen.Settings.route)
        app.compose.onNodeWithText("总结提示词模板").performScrollTo().performClick()
        assertEquals(Screen.TemplateManage.route, app.currentRoute())

        app.awaitText("访谈")
        app.compose.onNodeWithText("访谈").performClick()
        // Stored at once; the list marks it unless a load begun on opening, before the choice, ends after it.
        val interview = templates().single { it.name == "访谈" }.id.toString()
        app.await { currentTemplateId().takeIf { it == interview } }

        app.compose.onNodeWithContentDescription("返回").performClick()
        app.await { app.currentRoute()?.takeIf { it == Screen.Settings.route } }
        app.awaitText("访谈")
    }

    @Test
    fun ownTemplateIsCreatedEditedAndDeletedWhileSystemOnesStay() {
        openTemplates()
        app.compose.onNodeWithContentDescription("新增模板").performClick()
        save()
        // The form checks the name first and the content only once a name is given.
        app.awaitText("模板名称不能为空")
        app.compose.onNodeWithText("模板名称").performTextInput("周报")
        save()
        app.awaitText("模板内容不能为空")
        app.compose.onNodeWithText("提示词内容").performTextInput("请整理本周工作")
        save()

        app.await { app.currentRoute()?.takeIf { it == Screen.TemplateManage.route } }
        app.awaitText("周报")
        val created = templates().single { it.name == "周报" }
        // Saving a new template also makes it the current one.
        assertEquals(created.id.toString(), currentTemplateId())

        tapOnCard("周报", "编辑")
        app.awaitText("编辑模板")
        // Only the name changes; the content must stay as typed at creation.
        app.compose.onNodeWithText("周报").performTextReplacement("周报（团队）")
        save()
        // Back in the list once reloaded (the edit field shows the new name too).
        app.await { app.compose.onAllNodes(hasText("周报（团队）") and hasText("已选中")).fetchSemanticsNodes().firstOrNull() }
        assertEquals("请整理本周工作", templates().single { it.id == created.id }.content)

        // The chosen template is the account's default, which cannot be deleted: another is chosen first.
        app.compose.onNodeWithContentDescription("删除").assertDoesNotExist()
        app.compose.onNodeWithText("会议").performClick()
        // Choosing the system template moves the selected mark to it; the wait needs one node
        // carrying both texts.
        app.await { app.compose.onAllNodes(hasText("会议") and hasText("已选中")).fetchSemanticsNodes().firstOrNull() }
        app.controller.pause().resume()
        tapOnCard("周报（团队）", "删除")
        app.awaitText("确认删除")
        // The dialog's button is matched by text, while the card's delete is a content
        // description.
        app.compose.onNodeWithText("删除").performClick()
        app.await { app.compose.onAllNodesWithText("周报（团队）").fetchSemanticsNodes().takeIf { it.isEmpty() } }
        assertEquals(emptyList<Any>(), templates().filter { !it.isSystem })
        // System templates offer no delete: the only delete buttons were the own template's.
        assertEquals(0, app.compose.onAllNodesWithContentDescription("删除").fetchSemanticsNodes().size)
        // All four system templates remain.
        assertEquals(4, templates().count { it.isSystem })
    }

    @Test
    fun systemTemplateIsCopiedAsAnOwnTemplate() {
        openTemplates()
        val meeting = templates().single { it.name == "会议" }
        tapOnCard("会议", "自定义")
        // The copy is named after its source with " 自定义" appended and opens in the edit form.
        app.awaitText("会议 自定义")
        app.compose.onNodeWithText("已基于系统模板复制为我的模板，保存后可在模板列表中选择。").assertExists()
        save()

        app.await { app.currentRoute()?.takeIf { it == Screen.TemplateManage.route } }
        app.awaitText("会议 自定义")
        val copy = templates().single { it.name == "会议 自定义" }
        assertEquals(meeting.content, copy.content)
        // The copy keeps the source's content, records the source's id as sourceTemplateId, and
        // becomes the current template.
        assertEquals(meeting.id, copy.sourceTemplateId)
        assertEquals(copy.id.toString(), currentTemplateId())
        // Copying leaves the system template's own content unchanged.
        assertEquals(meeting.content, templates().single { it.id == meeting.id }.content)
    }
}
