/*
 * Draws the bind-phone screen from BindPhoneViewModel's state and hands every edit and tap
 * straight to it: the top-right sign-out button, the shared fields and the bind button.
 * BindPhoneFields takes plain callbacks rather than the view model, so another caller with its own
 * state holder can reuse the same phone, code and send-code controls. The screen passes the view
 * model's method references.
 */
package com.telvovex.app.presentation.screens.bindphone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.telvovex.app.presentation.localization.AppText

/**
 * The bind-phone gate MainActivity shows while the signed-in account has no phone: phone number,
 * SMS code (60 s between sends), bind; signing out is the only other way on. A successful bind
 * updates the stored session, which lifts the gate.
 */
@Composable
fun BindPhoneScreen(viewModel: BindPhoneViewModel = hiltViewModel()) {
    // The screen recomposes with each state, and the field values show only what the view model
    // holds.
    val uiState by viewModel.uiState.collectAsState()
    // The slots without state are the lambdas of BindPhoneScreenSlots.
    val singletons = BindPhoneScreenSlots
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A full-width row with End arrangement puts sign-out at the top right. It calls logout
        // directly, with no confirmation step.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = viewModel::logout, content = singletons.signOutLabel)
        }
        AppText("绑定手机号", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        AppText(
            "为了账号安全，请绑定手机号后继续",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        // Method references keep the fields free of the view model type.
        BindPhoneFields(uiState, viewModel::onPhoneChange, viewModel::onSmsCodeChange, viewModel::sendCode)
        // This button checks nothing itself; it is disabled only while isSubmitting is set.
        Button(
            onClick = viewModel::bind,
            enabled = !uiState.isSubmitting,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) {
            AppText(if (uiState.isSubmitting) "绑定中..." else "确认绑定")
        }
    }
}

/** The phone, SMS-code and send-code fields with the form's error, in the caller's column (screen and account dialog). */
@Composable
internal fun BindPhoneFields(
    uiState: BindPhoneUiState,
    onPhoneChange: (String) -> Unit,
    onSmsCodeChange: (String) -> Unit,
    onSendCode: () -> Unit,
) {
    // A null phoneError gives no supportingText, so no helper line is drawn.
    OutlinedTextField(
        value = uiState.phone,
        onValueChange = onPhoneChange,
        label = BindPhoneScreenSlots.phoneLabel,
        isError = uiState.phoneError != null,
        supportingText = uiState.phoneError?.let { error -> { AppText(error) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        modifier = Modifier.fillMaxWidth(),
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = uiState.smsCode,
            onValueChange = onSmsCodeChange,
            label = BindPhoneScreenSlots.smsCodeLabel,
            isError = uiState.smsCodeError != null,
            supportingText = uiState.smsCodeError?.let { error -> { AppText(error) } },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        // Usable only with no send in flight and the countdown at 0. For example, codeCountdown 15
        // reads 15s, and isCodeSending takes precedence over the countdown.
        OutlinedButton(
            onClick = onSendCode,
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
    // The form-level error is part of these fields, so both callers show it under the code row.
    uiState.formError?.let { error ->
        AppText(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}
