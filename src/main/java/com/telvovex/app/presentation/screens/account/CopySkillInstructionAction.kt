package com.telvovex.app.presentation.screens.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.telvovex.app.data.backend.McpKey
import com.telvovex.app.presentation.localization.UiTranslator

/**
 * Copies install instructions for the newly created key to the clipboard, then confirms with a
 * toast.
 */
internal class CopySkillInstructionAction(
    private val context: Context,
    private val newKey: McpKey
) : () -> Unit {
    override fun invoke() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val baseUrl = "https://github.com/example-user/recorder-card-records-skill"
        // The key is given on its own line, outside the link, so opening the link does not send it
        // anywhere; the copied text still contains the full secret.
        val cardJsonUrl = baseUrl
        val text = """
                        |请帮我安装 RecapMind 录音卡 Skill：
                        |$cardJsonUrl
                        |
                        |api-key：${newKey.apiKey}
                        |
                        |安装说明：打开上面的地址，按 README 完成安装；上面的 api-key 即我的专属密钥，请妥善保管不要泄露给他人。
                    """.trimMargin()
        // The first argument is only the clip's label; the pasted content is the instruction text.
        cm.setPrimaryClip(ClipData.newPlainText("Skills 安装指令", text))
        Toast.makeText(context, UiTranslator.translate(context, "安装指令已复制，发送给你的 AI Agent 即可"), Toast.LENGTH_SHORT).show()
    }
}
