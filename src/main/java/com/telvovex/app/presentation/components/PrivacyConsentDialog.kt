/*
 * Defines RowScope composable lambdas used as button content: two bracketed document-title labels
 * in bodyMedium style, and plain exit and agree labels; and the privacy consent dialog that uses them.
 */
package com.telvovex.app.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.telvovex.app.presentation.localization.AppText

/**
 * The corner brackets mark these labels as document titles.
 */
internal val userAgreementButtonContent: @Composable (RowScope.() -> Unit) = { AppText(text = "《用户协议》", style = MaterialTheme.typography.bodyMedium) }
internal val privacyPolicyButtonContent: @Composable (RowScope.() -> Unit) = { AppText(text = "《隐私政策》", style = MaterialTheme.typography.bodyMedium) }
/**
 * Exit and agree labels keep AppText's default style rather than bodyMedium.
 */
internal val exitButtonContent: @Composable (RowScope.() -> Unit) = { AppText(text = "退出") }
internal val agreeButtonContent: @Composable (RowScope.() -> Unit) = { AppText(text = "同意") }

@Composable
fun PrivacyConsentDialog(
    onAgree: () -> Unit,
    onExit: () -> Unit,
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit
) {
    // Back press counts as exit, not a neutral dismiss. Tapping outside is ignored, so the dialog
    // closes only through the agree or exit callbacks.
    Dialog(
        onDismissRequest = onExit,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false
        )
    ) {
        // Height is capped at 600dp whatever the content length.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .heightIn(max = 600.dp),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp
        ) {
            PrivacyConsentDialogContent(
                onOpenTerms = onOpenTerms,
                onOpenPrivacy = onOpenPrivacy,
                onExit = onExit,
                onAgree = onAgree
            )
        }
    }
}

@Composable
private fun PermissionDescription(
    number: Int,
    title: String,
    description: String
) {
    // Renders as "1. Camera：description". The separator is a full-width colon with no following
    // space.
    AppText(
        text = "$number. $title：$description",
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * The dialog's body: welcome title, the permissions the app may ask for, the agreement links and
 * the exit / agree buttons. The whole body scrolls when it is taller than the dialog.
 */
@Composable
fun PrivacyConsentDialogContent(
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onExit: () -> Unit,
    onAgree: () -> Unit
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        AppText(
            text = "欢迎使用 RecapMind",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        AppText(
            text = "为了提供完整的录音卡配套服务，RecapMind 可能会根据实际功能申请以下权限：",
            style = MaterialTheme.typography.bodyMedium
        )
        PermissionDescription(1, "蓝牙附近设备权限", "搜索、连接和管理录音设备。")
        PermissionDescription(2, "位置权限", "仅 Android 11 及以下系统进行蓝牙设备搜索所需。")
        PermissionDescription(3, "麦克风和音频权限", "接收、播放和处理录音音频。")
        PermissionDescription(4, "存储或音频文件访问权限", "保存、读取和管理录音文件。")
        PermissionDescription(5, "网络权限", "登录、设备绑定、上传录音、转写和生成总结。")
        AppText(
            text = "你可以阅读《用户协议》和《隐私政策》，了解我们如何处理相关信息。",
            style = MaterialTheme.typography.bodyMedium
        )
        Row {
            TextButton(onClick = onOpenTerms, content = userAgreementButtonContent)
            TextButton(onClick = onOpenPrivacy, content = privacyPolicyButtonContent)
        }
        AppText(
            text = "下一步登录或注册账号，设备权限将在首次连接时申请。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
        ) {
            TextButton(onClick = onExit, content = exitButtonContent)
            Button(onClick = onAgree, content = agreeButtonContent)
        }
    }
}
