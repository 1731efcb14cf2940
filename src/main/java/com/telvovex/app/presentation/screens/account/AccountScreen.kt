/*
 * Renders the account and settings page from the view model's collected UI state and turns taps
 * into either local dialog flags or view-model calls. Signed-out users get the profile card and
 * the WeChat login card. Signed-in users get the account, API key and account-management sections,
 * along with the quota figures and usage bar. Dialogs come from two sources: flags kept with
 * remember in this composable, and flags or messages in the UI state that only the model's clear
 * or dismiss methods reset. Helpers below mask phone numbers, open http(s) pages with a toast on
 * failure, and draw the profile, quota, login and key rows.
 */
package com.telvovex.app.presentation.screens.account

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.telvovex.app.BuildConfig
import com.telvovex.app.data.backend.McpKey
import com.telvovex.app.presentation.components.SettingsClickItem
import com.telvovex.app.presentation.components.SettingsGroupCard
import com.telvovex.app.presentation.components.SettingsInfoItem
import com.telvovex.app.presentation.components.SettingsSectionHeader
import com.telvovex.app.presentation.components.UserAvatar
import com.telvovex.app.presentation.localization.AppLanguageManager
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.localization.UiTranslator

/**
 * Used only by the login button: at full strength when enabled and at half alpha when disabled, so
 * the disabled button still reads as the same button.
 */
private val WechatBrandColor = Color(0xFF07C160)

/**
 * Put on its own line after the new key in the copied text, so one paste carries both the key and
 * where to install from.
 */
private const val SKILLS_INSTALL_URL =
    "https://skills.example/recorder-card-records-skill"

/**
 * OptIn is required because the Material3 TopAppBar used here is experimental API. The screen owns
 * the confirmation flags for logout, account deletion, key creation, phone binding, language and
 * key deletion. The view model owns everything that depends on a request finishing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    onBackClick: () -> Unit,
    onComplaintClick: () -> Unit,
    model: AccountViewModel = hiltViewModel(),
) {
    // Each new state emitted by the model recomposes the whole screen, so every branch below reads
    // the latest login and loading flags.
    val uiState by model.uiState.collectAsState()
    val context = LocalContext.current
    // These flags live only in this composition. Tapping a row sets one to true, and the matching
    // dialog after the Scaffold appears on the next recomposition.
    var showLogoutDialog by remember { mutableStateOf(false) }
    var showDeleteAccountDialog by remember { mutableStateOf(false) }
    var showCreateKeyDialog by remember { mutableStateOf(false) }
    var showBindPhoneDialog by remember { mutableStateOf(false) }
    // This value doubles as the open flag of the delete-key dialog: null means closed, and a key
    // id means that key is waiting for confirmation.
    var deleteKeyId by remember { mutableStateOf<Long?>(null) }
    var showLanguageDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { AppText("我的") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The profile card is drawn in both login states. It switches its own contents on
            // isLoggedIn.
            AccountProfileCard(
                state = uiState,
                onEditProfileClick = ShowEditProfileAction(model),
                modifier = Modifier.padding(horizontal = 16.dp),
            )

            // This check and the one below are exact opposites, so the login card and the account
            // sections never appear together.
            if (!uiState.isLoggedIn) {
                Spacer(Modifier.height(12.dp))
                WeChatLoginCard(
                    isLoading = uiState.isWechatLoggingIn,
                    onLoginClick = StartWechatLoginAction(model),
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }

            if (uiState.isLoggedIn) {
                SettingsSectionHeader("账号")
                SettingsGroupCard {
                    // Opening the change-password dialog goes through the model, because its
                    // visibility is the showChangePasswordDialog flag in the UI state rather than
                    // a local flag.
                    SettingsClickItem(
                        icon = Icons.Filled.LockReset,
                        iconTint = MaterialTheme.colorScheme.primary,
                        title = "修改密码",
                        subtitle = "更改登录密码",
                        onClick = ShowChangePasswordAction(model),
                    )
                    // The phone row opens a local dialog. Unlike password and profile editing, its
                    // visibility is held here.
                    SettingsClickItem(
                        icon = Icons.Filled.Sms,
                        iconTint = MaterialTheme.colorScheme.primary,
                        title = "手机号设置",
                        subtitle = uiState.session?.phone?.let { maskPhone(it.toString()) } ?: "未绑定手机号",
                        onClick = { showBindPhoneDialog = true },
                    )
                }

                SettingsSectionHeader("Skills API Key")
                SettingsGroupCard {
                    // Each row's delete button only records the key's id. The model is not called
                    // until the confirmation dialog further down is accepted.
                    uiState.mcpKeys.forEach { key ->
                        McpKeyItem(key = key, onDelete = { deleteKeyId = key.id })
                    }
                    // Creating a key only opens the dialog. The generated key comes back later
                    // through uiState.newMcpKey.
                    SettingsClickItem(
                        icon = Icons.Filled.Add,
                        iconTint = MaterialTheme.colorScheme.primary,
                        title = "创建新 Key",
                        subtitle = "创建后即可一键接入 Skills 并登录",
                        onClick = { showCreateKeyDialog = true },
                    )
                }
            }

            // The general section is shown whatever the login state.
            SettingsSectionHeader("通用")
            SettingsGroupCard {
                SettingsClickItem(
                    icon = Icons.Filled.Translate,
                    iconTint = MaterialTheme.colorScheme.primary,
                    title = "语言",
                    value = "界面文字",
                    onClick = { showLanguageDialog = true },
                )
                SettingsClickItem(
                    icon = Icons.Filled.Feedback,
                    iconTint = MaterialTheme.colorScheme.primary,
                    title = "投诉与建议",
                    subtitle = "反馈问题或给出建议",
                    onClick = onComplaintClick,
                )
                SettingsClickItem(
                    icon = Icons.Filled.Description,
                    iconTint = MaterialTheme.colorScheme.primary,
                    title = "用户协议",
                    subtitle = "查看使用条款",
                    onClick = OpenTermsAction(context),
                )
                SettingsClickItem(
                    icon = Icons.Filled.Shield,
                    iconTint = MaterialTheme.colorScheme.primary,
                    title = "隐私政策",
                    subtitle = "查看隐私保护说明",
                    onClick = OpenPrivacyAction(context),
                )
                // This row has no click handler. It shows the build's version name from the
                // generated BuildConfig.
                SettingsInfoItem(
                    icon = Icons.Filled.Info,
                    iconTint = MaterialTheme.colorScheme.primary,
                    title = "版本",
                    value = BuildConfig.VERSION_NAME,
                )
            }

            // Logout and account deletion each open a confirmation dialog first. Neither calls the
            // model directly.
            if (uiState.isLoggedIn) {
                SettingsSectionHeader("账号管理")
                SettingsGroupCard {
                    SettingsClickItem(
                        icon = Icons.Filled.DeleteForever,
                        iconTint = MaterialTheme.colorScheme.error,
                        title = "注销账号",
                        subtitle = "永久删除账号及所有数据",
                        onClick = { showDeleteAccountDialog = true },
                        destructive = true,
                    )
                    SettingsClickItem(
                        icon = Icons.AutoMirrored.Filled.ExitToApp,
                        iconTint = MaterialTheme.colorScheme.error,
                        title = "退出登录",
                        onClick = { showLogoutDialog = true },
                        destructive = true,
                    )
                }
                // This note repeats, under the buttons, what the delete-account dialog says about
                // deletion.
                AppText(
                    text = "注销账号后，你的账号将被禁用，账号数据（转写记录、绑定设备等）会被保留但无法继续使用本账号登录。如需恢复，请联系客服。",
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Bottom space so the last card is not flush with the end of the scrolling column.
            Spacer(Modifier.height(24.dp))
        }
    }

    // Copied into a local val because uiState is a delegated property and cannot be smart-cast.
    // The local gives the dialog a stable non-null String.
    val errorMessage = uiState.errorMessage
    if (errorMessage != null) {
        // The general error dialog is cleared only through model.clearError, whether the user taps
        // outside or presses the button.
        AlertDialog(
            onDismissRequest = { model.clearError() },
            title = AccountScreenLambda24,
            text = { AppText(errorMessage) },
            confirmButton = {
                TextButton(onClick = { model.clearError() }) { AppText("知道了") }
            },
        )
    }

    // The flag is cleared before model.logout() runs, so the dialog closes at once and does not
    // wait for the logout to take effect.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            title = { AppText("退出登录") },
            text = { AppText("确定要退出登录吗？") },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog = false
                    model.logout()
                }) { AppText("退出") }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) { AppText("取消") }
            },
        )
    }

    // While isDeletingAccount is true, outside taps and back are ignored and both buttons are
    // disabled, so the dialog cannot be closed or submitted twice. Confirming does not reset the
    // flag here.
    if (showDeleteAccountDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!uiState.isDeletingAccount) showDeleteAccountDialog = false
            },
            title = { AppText("确定要注销账号吗？") },
            text = {
                AppText("注销后，你的账号将被禁用，账号数据会被保留但无法继续使用本账号登录。如需恢复，请联系客服。")
            },
            confirmButton = {
                TextButton(
                    enabled = !uiState.isDeletingAccount,
                    onClick = { model.deleteAccount() },
                ) { AppText("注销") }
            },
            dismissButton = {
                TextButton(
                    enabled = !uiState.isDeletingAccount,
                    onClick = { showDeleteAccountDialog = false },
                ) { AppText("取消") }
            },
        )
    }

    // onCreate forwards the name and expiry unchanged. Only onDismiss clears the local flag, and
    // creating progress comes in as isCreatingMcpKey.
    if (showCreateKeyDialog) {
        CreateMcpKeyDialog(
            creating = uiState.isCreatingMcpKey,
            onDismiss = { showCreateKeyDialog = false },
            onCreate = { name, expire -> model.createMcpKey(name, expire) },
        )
    }

    // The current language is read again on every recomposition while the dialog is open.
    if (showLanguageDialog) {
        val currentLanguage = AppLanguageManager.get(context)
        // On selection the dialog closes, the choice is stored, and the Activity is recreated so
        // the UI is rebuilt in the new language. If the context is not an Activity, the safe cast
        // yields null and no recreate happens.
        LanguageSelectionDialog(
            current = currentLanguage,
            onDismiss = { showLanguageDialog = false },
            onSelect = { selected ->
                showLanguageDialog = false
                AppLanguageManager.set(context, selected)
                (context as? Activity)?.recreate()
            },
        )
    }

    // Visible exactly while deleteKeyId holds an id. Cancel, confirm and outside taps all set it
    // back to null.
    if (deleteKeyId != null) {
        // The confirm handler reads the id with a null check before calling the model, then closes
        // the dialog by clearing the id.
        AlertDialog(
            onDismissRequest = { deleteKeyId = null },
            title = { AppText("删除 API Key") },
            text = { AppText("确定要删除该 Key 吗？删除后无法恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    deleteKeyId?.let { model.deleteMcpKey(it) }
                    deleteKeyId = null
                }) { AppText("删除") }
            },
            dismissButton = {
                TextButton(onClick = { deleteKeyId = null }) { AppText("取消") }
            },
        )
    }

    // Shown while the model holds a newly created key. Copying leaves the dialog open, and only
    // clearNewMcpKey, through close or an outside tap, removes it.
    uiState.newMcpKey?.let { newKey ->
        AlertDialog(
            onDismissRequest = { model.clearNewMcpKey() },
            title = { AppText("Key 创建成功") },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // This view is the only place the full new key is offered for copying before
                    // the model clears it.
                    AppText("请立即复制保存，关闭后将无法查看完整 Key。")
                    Spacer(Modifier.height(12.dp))
                    // translate is false because the text is the raw key and must appear exactly
                    // as issued.
                    AppText(
                        text = newKey.apiKey,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(8.dp),
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodySmall,
                        translate = false,
                    )
                    // The hint below refers to the copy button by its label, so the two texts need
                    // to stay in step.
                    Spacer(Modifier.height(12.dp))
                    AppText(
                        text = "点「复制key和安装地址」后，直接粘贴发送给你的 AI Agent（Claude Code、Codex、Cursor 等）即可完成安装。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    // Copies the new key together with the skill install address.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("Skills API Key", "${newKey.apiKey}\n$SKILLS_INSTALL_URL")
                    )
                }) {
                    // The clipboard label is Skills API Key. The content is the key, a newline,
                    // then the install address.
                    AppText("复制key和安装地址")
                }
            },
            dismissButton = {
                TextButton(onClick = { model.clearNewMcpKey() }) { AppText("关闭") }
            },
        )
    }

    // Key errors use their own message and clear call, separate from the general errorMessage
    // dialog above, so both can be pending at once.
    uiState.mcpErrorMessage?.let { errorMessage ->
        AlertDialog(
            onDismissRequest = { model.clearMcpError() },
            title = { AppText("提示") },
            text = { AppText(errorMessage) },
            confirmButton = {
                TextButton(onClick = { model.clearMcpError() }) { AppText("知道了") }
            },
        )
    }

    // Visibility is the model's showEditProfileDialog flag. Dismissing calls the model rather than
    // changing local state.
    if (uiState.showEditProfileDialog) {
        // With no session the nickname field starts empty.
        val currentNickname = uiState.session?.nickname ?: ""
        EditProfileDialog(
            nickname = currentNickname,
            isUpdating = uiState.isUpdatingProfile,
            errorMessage = uiState.profileErrorMessage,
            onDismiss = { model.dismissEditProfile() },
            onSave = { newNickname -> model.updateProfile(newNickname) },
        )
    }

    // The bind-phone dialog is given only a dismiss callback and is closed by clearing the local
    // flag.
    if (showBindPhoneDialog) {
        BindPhoneDialog(
            onDismiss = { showBindPhoneDialog = false },
        )
    }

    // The three password fields go to the model unchecked. Any validation result comes back as
    // passwordErrorMessage, and progress as isChanging.
    if (uiState.showChangePasswordDialog) {
        ChangePasswordDialog(
            isChanging = uiState.isChangingPassword,
            errorMessage = uiState.passwordErrorMessage,
            onDismiss = { model.dismissChangePassword() },
            onConfirm = { oldPassword, newPassword, confirmNewPassword ->
                model.changePassword(oldPassword, newPassword, confirmNewPassword)
            },
        )
    }

    // The profile and password success notices are one-shot flags. They stay visible until the
    // matching clear method runs.
    if (uiState.profileUpdateSuccess) {
        AlertDialog(
            onDismissRequest = { model.clearProfileUpdateSuccess() },
            title = { AppText("提示") },
            text = { AppText("用户信息已更新，刷新后生效") },
            confirmButton = {
                TextButton(onClick = { model.clearProfileUpdateSuccess() }) { AppText("知道了") }
            },
        )
    }

    if (uiState.passwordChangeSuccess) {
        AlertDialog(
            onDismissRequest = { model.clearPasswordChangeSuccess() },
            title = { AppText("提示") },
            text = { AppText("密码修改成功") },
            confirmButton = {
                TextButton(onClick = { model.clearPasswordChangeSuccess() }) { AppText("知道了") }
            },
        )
    }
}

/**
 * Masks an 11-character number by keeping the first three and last four characters. For example
 * 12345678901 becomes 123****8901. Any other length, including empty, is returned unchanged.
 */
internal fun maskPhone(phone: String): String {
    if (phone.length == 11) {
        // substring(7) keeps characters at indexes 7 to 10, which are the last four of the eleven.
        return phone.substring(0, 3) + "****" + phone.substring(7)
    }
    return phone
}

/**
 * Opens a URL in an external viewer only if it parses with an http or https scheme and a non-blank
 * host. Otherwise it shows a short toast and returns normally.
 */
internal fun openLegalUrl(context: Context, url: String) {
    try {
        val uri = Uri.parse(url)
        // require throws IllegalArgumentException, so a URL with another scheme, such as ftp, ends
        // in the second catch and its toast.
        require(uri.scheme == "http" || uri.scheme == "https")
        require(!uri.host.isNullOrBlank())
        // ActivityNotFoundException is thrown when no installed app handles ACTION_VIEW for the
        // URI. It has its own catch because it is not an IllegalArgumentException.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (_: ActivityNotFoundException) {
        // All three catches show the same translated message, so the caller never sees an
        // exception from this function.
        Toast.makeText(
            context,
            UiTranslator.translate(context, "暂时无法打开页面"),
            Toast.LENGTH_SHORT
        ).show()
    } catch (_: IllegalArgumentException) {
        Toast.makeText(
            context,
            UiTranslator.translate(context, "暂时无法打开页面"),
            Toast.LENGTH_SHORT
        ).show()
    } catch (_: SecurityException) {
        Toast.makeText(
            context,
            UiTranslator.translate(context, "暂时无法打开页面"),
            Toast.LENGTH_SHORT
        ).show()
    }
}

/**
 * Profile header on the primary color. It always shows the avatar, name and a subtitle. When
 * signed in it adds the edit button, the quota row and, when the figures allow, the usage bar.
 */
@Composable
private fun AccountProfileCard(
    state: AccountUiState,
    onEditProfileClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // showInitial is set so a user with no avatar URL, including a signed-out one,
                // still gets a filled circle.
                UserAvatar(
                    avatarUrl = state.session?.avatarUrl,
                    displayName = state.displayName,
                    modifier = Modifier.border(
                        width = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                        shape = CircleShape,
                    ),
                    size = 56.dp,
                    showInitial = true,
                )
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    AppText(
                        text = state.displayName,
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium,
                        translate = false,
                    )
                    Spacer(Modifier.height(4.dp))
                    val userEmail = state.session?.userEmail
                    AppText(
                        text = userEmail?.takeIf { it.isNotBlank() }
                            ?: if (state.isLoggedIn) "微信账号" else "请登录账号",
                        color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.bodyMedium,
                        translate = userEmail.isNullOrBlank(),
                    )
                }
                // The edit button appears only when signed in, so a signed-out user cannot reach
                // the profile dialog from here.
                if (state.isLoggedIn) {
                    IconButton(onClick = onEditProfileClick) {
                        Icon(
                            Icons.Filled.Edit,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onPrimary,
                        )
                    }
                }
            }

            if (state.isLoggedIn) {
                Spacer(Modifier.height(16.dp))
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.15f),
                )
                Spacer(Modifier.height(14.dp))
                AccountQuotaRow(state)
                // The bar is drawn only when loading has finished, the monthly total is above zero
                // (which also guards the division) and the remaining figure is non-null.
                state.monthlyQuotaMinutes?.takeIf { !state.isLoadingQuota && it > 0 }?.let { monthly ->
                    state.quotaMinutes?.let { remaining ->
                        val usedRatio = ((monthly - remaining).toFloat() / monthly.toFloat())
                            .coerceIn(0f, 1f)
                        Spacer(Modifier.height(14.dp))
                        QuotaUsageBar(usedRatio = usedRatio)
                    }
                }
            }
        }
    }
}

/**
 * Thin progress track with a percentage label. It expects a share between 0 and 1 and clamps it
 * again at the filled box.
 */
@Composable
private fun QuotaUsageBar(usedRatio: Float) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The inner box fills usedRatio of the track, as the label reads: with usedRatio 0.75,
        // three quarters of the bar are filled.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.15f)),
        ) {
            // The filled part shows the used share.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(usedRatio.coerceIn(0f, 1f))
                    .clip(RoundedCornerShape(2.dp))
                    .background(MaterialTheme.colorScheme.tertiary),
            )
        }
        Spacer(Modifier.width(10.dp))
        // The percentage is truncated, not rounded: 0.756 gives 75.6, which prints as 75%.
        AppText(
            text = "已用 ${(usedRatio * 100).toInt()}%",
            color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.72f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Two equal-width quota figures that share the loading flag. The first is labelled monthly
 * available and shows quotaMinutes. The second is labelled total quota and shows
 * monthlyQuotaMinutes.
 */
@Composable
private fun AccountQuotaRow(state: AccountUiState) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AccountQuotaItem(
            label = "每月可用",
            value = state.quotaMinutes,
            isLoading = state.isLoadingQuota,
            modifier = Modifier.weight(1f),
        )
        AccountQuotaItem(
            label = "总额度",
            value = state.monthlyQuotaMinutes,
            isLoading = state.isLoadingQuota,
            modifier = Modifier
                .weight(1f),
        )
    }
}

/**
 * One labelled figure behind a short accent bar. While loading it shows a small spinner instead of
 * the number.
 */
@Composable
private fun AccountQuotaItem(
    label: String,
    value: Int?,
    isLoading: Boolean,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(30.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(MaterialTheme.colorScheme.tertiary),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            AppText(
                text = label,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(2.dp))
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                AppText(
                    text = value?.let { "${it}分钟" } ?: "--",
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
        }
    }
}

/**
 * Login prompt card for signed-out users. While isLoading is true, the button is disabled and
 * shows a spinner with a redirecting label, so repeated taps do nothing.
 */
@Composable
private fun WeChatLoginCard(
    isLoading: Boolean,
    onLoginClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppText(
                text = "微信登录",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            AppText(
                text = "登录后查看账号信息并使用转写能力。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            // The disabled colors are softened versions of the enabled ones, so the button stays
            // recognisable while the login is in progress.
            Button(
                onClick = onLoginClick,
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = WechatBrandColor,
                    contentColor = Color.White,
                    disabledContainerColor = WechatBrandColor.copy(alpha = 0.5f),
                    disabledContentColor = Color.White.copy(alpha = 0.7f),
                ),
            ) {
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                    Spacer(Modifier.width(8.dp))
                    AppText("跳转中…")
                } else {
                    AppText("微信登录")
                }
            }
        }
    }
}

/**
 * One API key row with its name, key text and optional expiry. The delete icon only calls
 * onDelete, and the caller decides whether to confirm first.
 */
@Composable
internal fun McpKeyItem(key: McpKey, onDelete: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.Key,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            AppText(
                text = key.name,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                translate = false,
            )
            // The key text is shown exactly as the McpKey object holds it.
            AppText(
                text = key.apiKey,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                translate = false,
            )
            // take(10) keeps at most the first ten characters of the expiry string. A shorter
            // string is shown whole, and a null expiry hides the line entirely.
            if (key.expireTime != null) {
                AppText(
                    text = "过期: ${key.expireTime.take(10)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                )
            }
        }
        IconButton(onClick = onDelete) {
            Icon(Icons.Filled.Delete, contentDescription = null)
        }
    }
}

/** Sets the account screen's logout-dialog flag (the setter of its `by remember` state). */
internal fun setShowLogoutDialog(showLogoutDialog: MutableState<Boolean>, value: Boolean) {
    // Writing value on a MutableState schedules recomposition of whatever reads it, in the same
    // way as assigning through a by delegate.
    showLogoutDialog.value = value
}

/** Sets the account screen's delete-account-dialog flag (the setter of its `by remember` state). */
internal fun setShowDeleteAccountDialog(showDeleteAccountDialog: MutableState<Boolean>, value: Boolean) {
    // This has the same effect as assigning the delegated delete-account flag inside
    // AccountScreen.
    showDeleteAccountDialog.value = value
}

/** The account screen's current state (the getter of its collected `by` state). */
internal fun accountScreenState(uiState: State<AccountUiState>): AccountUiState = uiState.value
