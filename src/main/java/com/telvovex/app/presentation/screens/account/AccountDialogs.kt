package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.telvovex.app.presentation.localization.AppLanguage
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.screens.bindphone.BindPhoneViewModel
import com.telvovex.app.presentation.screens.bindphone.`ComposableSingletons$BindPhoneScreenKt`

// The slots without state are the lambdas of `ComposableSingletons$AccountDialogsKt` (the class the
// Compose compiler would generate for this file); every other lambda here captures a value, so the
// compiler generates no class of that name.
private val singletons = `ComposableSingletons$AccountDialogsKt`

/** Picks the app language; the caller stores it and recreates the activity. */
@Composable
fun LanguageSelectionDialog(current: AppLanguage, onDismiss: () -> Unit, onSelect: (AppLanguage) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = singletons.lambda_1.rowSlot()) },
        title = singletons.lambda_2.slot(),
        text = {
            Column {
                AppLanguage.entries.forEach { language ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(onClick = LanguageSelectionClick(onSelect, language)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = language == current, onClick = LanguageSelectionNestedClick(onSelect, language))
                        AppText(
                            when (language) {
                                AppLanguage.SYSTEM -> "跟随系统"
                                AppLanguage.SIMPLIFIED_CHINESE -> "简体中文"
                                AppLanguage.ENGLISH -> "English"
                            }
                        )
                    }
                }
            }
        },
    )
}

/** Names a new Skills API key; the dialog closes as soon as a non-blank name is sent. */
@Composable
fun CreateMcpKeyDialog(creating: Boolean, onDismiss: () -> Unit, onCreate: (String, Int?) -> Unit) {
    val name = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = CreateMcpKeyDialogCreate(onCreate, onDismiss, name),
                enabled = !creating,
                content = CreateMcpKeyDialogCreateLabel(creating),
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = singletons.lambda_3.rowSlot()) },
        title = singletons.lambda_4.slot(),
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = CreateMcpKeyDialogNameChange(name),
                label = singletons.lambda_5.slot(),
                placeholder = singletons.lambda_6.slot(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        },
    )
}

/** Edits the profile (the nickname); the view model closes it once the backend has the change. */
@Composable
fun EditProfileDialog(
    nickname: String,
    isUpdating: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    val value = remember { mutableStateOf(nickname) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = EditProfileDialogConfirm(onSave, value),
                enabled = !isUpdating,
                content = EditProfileDialogSaveLabel(isUpdating),
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = singletons.lambda_7.rowSlot()) },
        title = singletons.lambda_8.slot(),
        text = {
            NicknameField(errorMessage) {
                OutlinedTextField(
                    value = value.value,
                    onValueChange = EditProfileDialogNicknameChange(value),
                    label = singletons.lambda_9.slot(),
                    supportingText = singletons.lambda_10.slot(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}

/** Changes the nickname alone (AccountViewModel.updateNickname checks it). */
@Composable
fun EditNicknameDialog(
    nickname: String,
    isUpdating: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val value = remember { mutableStateOf(nickname) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = EditNicknameDialogConfirm(onConfirm, value),
                enabled = !isUpdating,
                content = EditNicknameDialogSaveLabel(isUpdating),
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = singletons.lambda_11.rowSlot()) },
        title = singletons.lambda_12.slot(),
        text = {
            NicknameField(null) {
                OutlinedTextField(
                    value = value.value,
                    onValueChange = EditNicknameDialogNicknameChange(value),
                    label = singletons.lambda_13.slot(),
                    placeholder = singletons.lambda_14.slot(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}

/** The nickname field of the two nickname dialogs, with the error under it. */
@Composable
private fun NicknameField(errorMessage: String?, field: @Composable () -> Unit) {
    Column {
        field()
        errorMessage?.let { AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Binds (or changes) the account's phone with an SMS code through BindPhoneViewModel, as the
 * bind-phone gate does; closes once bound. Each opening gets a fresh form.
 */
@Composable
fun BindPhoneDialog(onDismiss: () -> Unit) {
    val key = remember { "BindPhoneDialog-${System.nanoTime()}" }
    val viewModel: BindPhoneViewModel = hiltViewModel(key = key)
    val uiState by viewModel.uiState.collectAsState()
    LaunchedEffect(uiState.bindSuccess) {
        if (uiState.bindSuccess) onDismiss()
    }
    val fieldLabels = `ComposableSingletons$BindPhoneScreenKt`
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = singletons.lambda_15.slot(),
        dismissButton = { TextButton(onClick = onDismiss, content = singletons.lambda_16.rowSlot()) },
        title = singletons.lambda_17.slot(),
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = uiState.phone,
                    onValueChange = BindPhoneDialogOnPhoneChange(viewModel),
                    label = fieldLabels.lambda_2,
                    isError = uiState.phoneError != null,
                    supportingText = uiState.phoneError?.let { error -> { AppText(error) } },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = uiState.smsCode,
                        onValueChange = BindPhoneDialogOnSmsCodeChange(viewModel),
                        label = fieldLabels.lambda_3,
                        isError = uiState.smsCodeError != null,
                        supportingText = uiState.smsCodeError?.let { error -> { AppText(error) } },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(
                        onClick = BindPhoneDialogSendCode(viewModel),
                        enabled = !uiState.isCodeSending && uiState.codeCountdown == 0,
                    ) {
                        AppText(
                            when {
                                uiState.isCodeSending -> "发送中"
                                uiState.codeCountdown > 0 -> "${uiState.codeCountdown}s"
                                else -> "发送验证码"
                            }
                        )
                    }
                }
                uiState.formError?.let { error ->
                    AppText(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(4.dp))
                Button(
                    onClick = BindPhoneDialogBind(viewModel),
                    enabled = !uiState.isSubmitting,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    AppText(if (uiState.isSubmitting) "绑定中..." else "确认绑定")
                }
            }
        },
    )
}

/** Changes the login password: current, new (at least 8) and the new one again. */
@Composable
fun ChangePasswordDialog(
    isChanging: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String) -> Unit,
) {
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = ChangePasswordDialogConfirm(onConfirm, oldPassword, newPassword, confirmPassword),
                enabled = !isChanging,
                content = ChangePasswordDialogConfirmLabel(isChanging),
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = singletons.lambda_18.rowSlot()) },
        title = singletons.lambda_19.slot(),
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PasswordField(oldPassword.value, ChangePasswordDialogOldPasswordChange(oldPassword), singletons.lambda_20, singletons.lambda_21)
                PasswordField(newPassword.value, ChangePasswordDialogNewPasswordChange(newPassword), singletons.lambda_22, singletons.lambda_23)
                PasswordField(confirmPassword.value, ChangePasswordDialogConfirmPasswordChange(confirmPassword), singletons.lambda_24, singletons.lambda_25)
                errorMessage?.let { AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}

@Composable
private fun PasswordField(
    value: String,
    onChange: (String) -> Unit,
    label: Function2<Composer, Int, Unit>,
    placeholder: Function2<Composer, Int, Unit>,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = label.slot(),
        placeholder = placeholder.slot(),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A lambda of `ComposableSingletons$AccountDialogsKt` as a slot taking no receiver. */
private fun Function2<Composer, Int, Unit>.slot(): @Composable () -> Unit = { this(currentComposer, 0) }

/** A lambda of `ComposableSingletons$AccountDialogsKt` as a RowScope slot (button content). */
private fun Function3<RowScope, Composer, Int, Unit>.rowSlot(): @Composable RowScope.() -> Unit =
    { this@rowSlot(this, currentComposer, 0) }
