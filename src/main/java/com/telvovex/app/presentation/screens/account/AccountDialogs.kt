/*
 * Holds the dialogs the account screen opens: language choice, Skills API key creation, profile
 * edit, phone binding and password change. The text-entry dialogs keep their field values in
 * remember'd MutableState inside the dialog, so the values survive recomposition but start over
 * each time the dialog leaves and re-enters composition. The caller owns visibility through
 * onDismiss, and in-flight flags (creating, isUpdating, isChanging) disable the confirm button
 * while a request runs. Click and change handlers are built by named helper functions from the
 * callbacks and state holders. BindPhoneDialog instead obtains its own BindPhoneViewModel and
 * closes itself once binding succeeds.
 */
package com.telvovex.app.presentation.screens.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import com.telvovex.app.presentation.screens.bindphone.BindPhoneFields

// The dialogs' fixed texts are the lambdas of the ComposableSingletonsAccountDialogsN objects and the
// label composables of this package. The Compose compiler generates `ComposableSingletons$AccountDialogsKt`
// for the lambdas here that capture nothing; ComposableSingletonsAccountDialogs.kt is a decompiled
// copy of that class and stays out of the build.

/** Picks the app language; the caller stores it and recreates the activity. */
@Composable
fun LanguageSelectionDialog(current: AppLanguage, onDismiss: () -> Unit, onSelect: (AppLanguage) -> Unit) {
    // The confirm button only dismisses; a language is chosen by tapping a row or its radio
    // button, and both hand the same language to onSelect.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsAccountDialogs1.getLambda1()) },
        title = ComposableSingletonsAccountDialogs12.getLambda2(),
        text = {
            Column {
                // One row per AppLanguage entry in declaration order (SYSTEM, SIMPLIFIED_CHINESE,
                // ENGLISH); a row's radio is selected when its language equals current.
                AppLanguage.entries.forEach { language ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(onClick = LanguageSelectionClick(onSelect, language)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio has its own click handler built from the same onSelect and
                        // language as the row, so tapping either one selects the language.
                        RadioButton(selected = language == current, onClick = LanguageSelectionRadioClick(onSelect, language))
                        AppText(
                            when (language) {
                                // These labels go through AppText's default translation; the when
                                // covers every entry, so adding a language fails to compile until
                                // it gets a label here.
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
    // The name starts empty and has no remember key, so reopening the dialog after it closed shows
    // a blank field again.
    val name = remember { mutableStateOf("") }
    // The confirm button is disabled while creating is true; onCreate receives the name and a
    // nullable Int, which the account screen forwards to createMcpKey as the expiry.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = CreateMcpKeyDialogCreate(onCreate, onDismiss, name),
                enabled = !creating,
                content = { CreateMcpKeyDialogCreateLabel(creating)(this) },
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsAccountDialogs19.getLambda3()) },
        title = ComposableSingletonsAccountDialogs20.getLambda4(),
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = CreateMcpKeyDialogNameChange(name),
                label = { AccountNameLabel() },
                placeholder = { AccountExampleText() },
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
    // The field is seeded from nickname only on first composition; remember has no key, so a later
    // change to the nickname argument does not reset what the user typed.
    val value = remember { mutableStateOf(nickname) }
    // Save is disabled while isUpdating is true, so a second save cannot start while one is in
    // flight.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = EditProfileDialogConfirm(onSave, value),
                enabled = !isUpdating,
                content = { EditProfileDialogSaveLabel(isUpdating)(this) },
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = { EditProfileCancelLabel() }) },
        title = { EditProfileTitle() },
        text = {
            NicknameField(errorMessage) {
                // The field is wrapped in NicknameField so that errorMessage appears directly
                // beneath it.
                OutlinedTextField(
                    value = value.value,
                    onValueChange = EditProfileDialogNicknameChange(value),
                    label = { NicknameLabel() },
                    supportingText = ComposableSingletonsAccountDialogs2.getLambda10(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}

/** The nickname field of the edit-profile dialog, with the error under it. */
@Composable
private fun NicknameField(errorMessage: String?, field: @Composable () -> Unit) {
    Column {
        field()
        // A null errorMessage adds nothing; a non-null one is shown in the error colour and passes
        // through AppText's default translation.
        errorMessage?.let { AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Binds (or changes) the account's phone with an SMS code through BindPhoneViewModel, as the
 * bind-phone gate does; closes once bound. Each opening gets a fresh form.
 */
@Composable
fun BindPhoneDialog(onDismiss: () -> Unit) {
    // System.nanoTime read once on first composition gives this dialog instance its own view model
    // key; remember keeps the key across recompositions, and a later opening gets a new key and
    // therefore a fresh view model and form.
    val key = remember { "BindPhoneDialog-${System.nanoTime()}" }
    val viewModel: BindPhoneViewModel = hiltViewModel(key = key)
    val uiState by viewModel.uiState.collectAsState()
    // The effect restarts each time bindSuccess changes, and onDismiss is called only when the new
    // value is true.
    LaunchedEffect(uiState.bindSuccess) {
        if (uiState.bindSuccess) onDismiss()
    }
    // The confirm slot holds the empty content; the bind action is the full-width Button inside
    // the text slot instead.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { BindPhoneEmptyContent() },
        dismissButton = { TextButton(onClick = onDismiss, content = { PhoneBindCancelLabel() }) },
        title = { BindPhoneLabel() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // BindPhoneFields takes the state followed by three handlers in order: phone
                // change, SMS code change and send code, each bound to this dialog's view model.
                BindPhoneFields(
                    uiState,
                    BindPhoneDialogOnPhoneChange(viewModel),
                    BindPhoneDialogOnSmsCodeChange(viewModel),
                    BindPhoneDialogSendCode(viewModel),
                )
                Spacer(Modifier.height(4.dp))
                // Disabled while isSubmitting is true, and the label switches to the in-progress
                // text for the same span.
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
    // Three separate holders, all starting empty; the confirm builder receives the holders
    // themselves, so it can read their values at the moment of the click.
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    // The confirm button is disabled while isChanging is true.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = ChangePasswordDialogConfirm(onConfirm, oldPassword, newPassword, confirmPassword),
                enabled = !isChanging,
                content = { ChangePasswordDialogConfirmLabel(isChanging)(this) },
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsAccountDialogs10.getLambda18()) },
        title = ComposableSingletonsAccountDialogs11.getLambda19(),
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each field gets its current value, a change handler bound to its own holder, and
                // its own label and placeholder content.
                PasswordField(oldPassword.value, ChangePasswordDialogOldPasswordChange(oldPassword), ComposableSingletonsAccountDialogs13.getLambda20(), ComposableSingletonsAccountDialogs14.getLambda21())
                PasswordField(newPassword.value, ChangePasswordDialogNewPasswordChange(newPassword), ComposableSingletonsAccountDialogs15.getLambda22(), ComposableSingletonsAccountDialogs16.getLambda23())
                PasswordField(confirmPassword.value, ChangePasswordDialogConfirmPasswordChange(confirmPassword), ComposableSingletonsAccountDialogs17.getLambda24(), ComposableSingletonsAccountDialogs18.getLambda25())
                // The error sits under all three fields and passes through AppText's default
                // translation.
                errorMessage?.let { AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}

/**
 * PasswordVisualTransformation masks only what is drawn; onChange still receives the typed text
 * unmasked, and the keyboard is requested with the password type.
 */
@Composable
private fun PasswordField(
    value: String,
    onChange: (String) -> Unit,
    label: @Composable () -> Unit,
    placeholder: @Composable () -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = label,
        placeholder = placeholder,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}
