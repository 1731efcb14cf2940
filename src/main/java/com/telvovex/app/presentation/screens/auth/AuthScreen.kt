/*
 * Builds the sign-in screen in Compose from the view model's AuthUiState. AuthScreen collects the
 * state and draws nothing unless it is an AuthForm. It then picks the phone form or the e-mail
 * form through a remembered flag, which the e-mail button and the top bar's back icon flip. Every
 * field edit and button press becomes an AuthEvent, and the screen's own onEvent wrapper holds
 * back the three sign-in events while the agreement is unchecked, parking them in pendingEvent
 * until the agreement dialog resolves. The captcha, send-code button, submit button and agreement
 * links are shared by both forms, and fixed slot content comes from AuthScreenSlots through the
 * slot and rowSlot adapters.
 */
package com.telvovex.app.presentation.screens.auth

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.telvovex.app.R
import com.telvovex.app.data.config.AppServerConfig
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.localization.localizedText
import com.telvovex.app.presentation.viewmodel.AuthEvent
import com.telvovex.app.presentation.viewmodel.AuthUiState
import com.telvovex.app.presentation.viewmodel.AuthViewModel

// The composable lambdas this file's own slots need are the ones held by AuthScreenSlots.
private val singletons = AuthScreenSlots

/**
 * Sign-in, shown by MainActivity while no account is signed in: phone number with SMS code first,
 * e-mail (sign in with password and picture captcha, or register with an e-mailed code) on demand,
 * and WeChat. Every way in needs the agreement: a tap without it asks for it in a dialog first.
 * The gate leaves this screen when the session appears; the form is then reset for the next
 * sign-out.
 */
@Composable
fun AuthScreen(viewModel: AuthViewModel = hiltViewModel()) {
    // Each new AuthUiState recomposes the screen, and the fields show exactly what the view model
    // holds, so typing changes them only by way of an event.
    val uiState by viewModel.uiState.collectAsState()
    // Holds e-mail mode versus phone mode. remember keeps it across recompositions but, unlike
    // rememberSaveable, not across a recreated activity, so the screen then starts again from
    // whatever EmailLoginStateInitializer gives.
    val showEmailLogin = remember(calculation = EmailLoginStateInitializer)
    // The event waiting for the agreement dialog's "agree and continue".
    val pendingEvent = remember { mutableStateOf<AuthEvent?>(null) }
    // Keyed on the view model, so loadSavedCredentials runs when the screen enters composition (or
    // the view model changes) and resetState runs when it leaves. It sits above the early return
    // below, so it runs even while the state is not a form.
    DisposableEffect(viewModel) {
        viewModel.loadSavedCredentials()
        onDispose { viewModel.resetState() }
    }
    // Any other AuthUiState draws nothing at all, while the effect and the remembered states above
    // stay in place.
    val form = uiState as? AuthUiState.AuthForm ?: return
    // Gates every event from the forms. A sign-in event with the agreement unchecked is stored
    // instead of sent, which makes the dialog below appear. All other events, and sign-ins once
    // the box is checked, go straight to the view model. The check reads form as captured in this
    // composition.
    val onEvent: (AuthEvent) -> Unit = { event ->
        if (event.needsAgreement() && !form.isAgreementAccepted) pendingEvent.value = event
        else viewModel.onEvent(event)
    }

    Scaffold(
        topBar = {
            if (showEmailLogin.value) {
                // Present only in e-mail mode. Its back icon runs HideEmailLoginAction over the
                // same showEmailLogin state, and its title slot from AuthScreenSlots draws
                // nothing.
                TopAppBar(
                    title = singletons.`lambda-4`.slot(),
                    navigationIcon = {
                        IconButton(onClick = HideEmailLoginAction(showEmailLogin), content = singletons.`lambda-3`.slot())
                    },
                )
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header is compacted in e-mail mode: 8 dp padding and a 56 dp logo instead of 24
            // dp and 72 dp.
            AuthHeader(showEmailLogin.value)
            if (showEmailLogin.value) {
                EmailAuthForm(form, onEvent)
            } else {
                PhoneLoginForm(form, onEvent, showEmailLogin)
            }
            // A form-wide error, not tied to one field, shows under whichever form is active.
            form.formError?.let { error ->
                AppText(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // Takes viewModel::onEvent, not the gated wrapper. The checkbox event is not a
            // sign-in, so it would pass the gate either way.
            AgreementRow(form.isAgreementAccepted, viewModel::onEvent)
        }
    }

    // Non-null only after a gated sign-in was tapped. Confirming clears it first, then sends the
    // acceptance and only then the stored event, so the view model sees the agreement accepted
    // before the sign-in it would otherwise refuse. Dismissing drops the event without accepting.
    pendingEvent.value?.let { event ->
        AgreementConfirmDialog(
            onConfirm = {
                pendingEvent.value = null
                viewModel.onEvent(AuthEvent.OnAgreementAcceptedChange(true))
                viewModel.onEvent(event)
            },
            onDismiss = { pendingEvent.value = null },
        )
    }
}

/** Sign-in events that the view model refuses without the agreement. */
private fun AuthEvent.needsAgreement(): Boolean =
    this == AuthEvent.Submit || this == AuthEvent.PhoneLogin || this == AuthEvent.WeChatLogin

@Composable
private fun AuthHeader(emailMode: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = if (emailMode) 8.dp else 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = null,
            modifier = Modifier.size(if (emailMode) 56.dp else 72.dp),
        )
        Spacer(Modifier.height(12.dp))
        AppText("RecapMind 录音卡", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        AppText(
            "智能录音 · 安全转写 · AI总结提问",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The default way in: phone number, picture captcha (required to send the SMS), SMS code. */
@Composable
private fun PhoneLoginForm(
    form: AuthUiState.AuthForm,
    onEvent: (AuthEvent) -> Unit,
    showEmailLogin: MutableState<Boolean>,
) {
    // A null phoneError leaves supportingText null, so no helper line is drawn under the field.
    OutlinedTextField(
        value = form.phone,
        onValueChange = { onEvent(AuthEvent.OnPhoneChange(it)) },
        label = singletons.`lambda-1`.slot(),
        isError = form.phoneError != null,
        supportingText = form.phoneError?.let { error -> { AppText(error) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        modifier = Modifier.fillMaxWidth(),
    )
    // The same CaptchaField the e-mail login tab uses, so both forms read and write the one
    // captchaCode in the form state.
    CaptchaField(form, onEvent)
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = form.smsCode,
            onValueChange = { onEvent(AuthEvent.OnSmsCodeChange(it)) },
            label = singletons.`lambda-2`.slot(),
            isError = form.smsCodeError != null,
            supportingText = form.smsCodeError?.let { error -> { AppText(error) } },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        // SendSmsCode passes through the gate wrapper but is not a sign-in event, so it is sent
        // even with the agreement unchecked.
        SendCodeButton(form) { onEvent(AuthEvent.SendSmsCode) }
    }
    // PhoneLogin is gated. While isSubmitting is set, the button is disabled and reads 登录中...
    SubmitButton(form.isSubmitting, if (form.isSubmitting) "登录中..." else "登录") {
        onEvent(AuthEvent.PhoneLogin)
    }
    AppText(
        "其他登录方式",
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.outline,
    )
    // AuthOutlinedButton's weight makes the two buttons share the row equally.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // WeChatLogin is gated like the other sign-ins, and the button stays disabled while
        // isWechatLoggingIn is set.
        AuthOutlinedButton(
            if (form.isWechatLoggingIn) "微信登录中..." else "微信登录",
            onClick = { onEvent(AuthEvent.WeChatLogin) },
            enabled = !form.isWechatLoggingIn,
        )
        // Switching to e-mail is a local UI change through ShowEmailLoginAction, not an AuthEvent,
        // so it never asks for the agreement.
        AuthOutlinedButton("邮箱登录", onClick = ShowEmailLoginAction(showEmailLogin))
    }
}

/** E-mail: the 登录 tab signs in with password and picture captcha, 注册 registers with an e-mailed code. */
@Composable
private fun EmailAuthForm(form: AuthUiState.AuthForm, onEvent: (AuthEvent) -> Unit) {
    // The reveal flags live only while the e-mail form is composed, so leaving for phone mode and
    // coming back hides both passwords again.
    val passwordVisible = remember { mutableStateOf(false) }
    val confirmPasswordVisible = remember { mutableStateOf(false) }
    // Index 0 is 登录 and index 1 is 注册, matching isLoginTab.
    TabRow(selectedTabIndex = if (form.isLoginTab) 0 else 1) {
        // SwitchTab toggles, so only the tab that is not selected sends it.
        Tab(
            selected = form.isLoginTab,
            onClick = if (form.isLoginTab) NoAction else AuthFormSwitchToLoginTab(onEvent),
            text = singletons.`lambda-5`.slot(),
        )
        Tab(
            selected = !form.isLoginTab,
            onClick = if (!form.isLoginTab) NoAction else AuthFormSwitchToRegisterTab(onEvent),
            text = singletons.`lambda-6`.slot(),
        )
    }
    OutlinedTextField(
        value = form.email,
        onValueChange = { onEvent(AuthEvent.OnEmailChange(it)) },
        label = singletons.`lambda-7`.slot(),
        isError = form.emailError != null,
        supportingText = form.emailError?.let { error -> { AppText(error) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        modifier = Modifier.fillMaxWidth(),
    )
    // Register tab only: the e-mailed verification code, requested with SendVerifyCode.
    if (!form.isLoginTab) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = form.verifyCode,
                onValueChange = { onEvent(AuthEvent.OnVerifyCodeChange(it)) },
                label = singletons.`lambda-8`.slot(),
                isError = form.verifyCodeError != null,
                supportingText = form.verifyCodeError?.let { error -> { AppText(error) } },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            SendCodeButton(form) { onEvent(AuthEvent.SendVerifyCode) }
        }
    }
    // Shown on both tabs. The order is e-mail, then the code on register, then the password, then
    // the captcha or the confirmation.
    OutlinedTextField(
        value = form.password,
        onValueChange = { onEvent(AuthEvent.OnPasswordChange(it)) },
        label = singletons.`lambda-9`.slot(),
        isError = form.passwordError != null,
        supportingText = form.passwordError?.let { error -> { AppText(error) } },
        singleLine = true,
        visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = PasswordVisibilityToggle(passwordVisible)) {
                // The icon follows passwordVisible. The IconButton's PasswordVisibilityToggle is
                // built over the same state that switches the field's visualTransformation above.
                PasswordVisibilityIcon(passwordVisible).invoke()
            }
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
    // The login tab adds the captcha and the remember-password box; the register tab instead asks
    // for the password again.
    if (form.isLoginTab) {
        CaptchaField(form, onEvent)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = form.isRememberPassword,
                onCheckedChange = { onEvent(AuthEvent.OnRememberPasswordChange(it)) },
            )
            AppText("记住密码", style = MaterialTheme.typography.bodyMedium)
        }
    } else {
        OutlinedTextField(
            value = form.confirmPassword,
            onValueChange = { onEvent(AuthEvent.OnConfirmPasswordChange(it)) },
            label = singletons.`lambda-10`.slot(),
            isError = form.confirmPasswordError != null,
            supportingText = form.confirmPasswordError?.let { error -> { AppText(error) } },
            singleLine = true,
            visualTransformation = if (confirmPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = ConfirmPasswordVisibilityToggle(confirmPasswordVisible)) {
                    ConfirmPasswordVisibilityIcon(confirmPasswordVisible).invoke()
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // Four labels come from the tab and the submitting flag. For example, the register tab while
    // submitting gives 注册中..., and the idle login tab gives 登录.
    val label = when {
        form.isLoginTab && form.isSubmitting -> "登录中..."
        form.isLoginTab -> "登录"
        form.isSubmitting -> "注册中..."
        else -> "注册"
    }
    // One Submit event serves both tabs. It carries no tab and is gated by the agreement like
    // PhoneLogin.
    SubmitButton(form.isSubmitting, label) { onEvent(AuthEvent.Submit) }
}

/** Picture captcha: the code field, the image (tap to refresh) and the refresh link. */
@Composable
private fun CaptchaField(form: AuthUiState.AuthForm, onEvent: (AuthEvent) -> Unit) {
    // One refresh action serves both tapping the image and the text button below.
    val refresh = { onEvent(AuthEvent.LoadCaptcha) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = form.captchaCode,
            onValueChange = { onEvent(AuthEvent.OnCaptchaCodeChange(it)) },
            label = singletons.`lambda-11`.slot(),
            isError = form.captchaError != null,
            supportingText = form.captchaError?.let { error -> { AppText(error) } },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A fixed 120 by 40 dp box, so the spinner and the image take the same space.
            Box(
                modifier = Modifier.size(width = 120.dp, height = 40.dp).clickable(onClick = refresh),
                contentAlignment = Alignment.Center,
            ) {
                // Keyed on the Base64 string, so decoding runs only when a new image string
                // arrives, not on every recomposition.
                val bitmap = remember(form.captchaImage) { decodeCaptcha(form.captchaImage) }
                // A null bitmap from a failed decode shows the spinner just as loading does;
                // tapping the box asks for a new captcha.
                if (form.isCaptchaLoading || bitmap == null) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Image(bitmap = bitmap, contentDescription = localizedText("图形验证码，点击刷新"))
                }
            }
            // rowSlot fits the AuthScreenSlots lambda into TextButton's RowScope content.
            TextButton(onClick = refresh, content = singletons.`lambda-12`.rowSlot())
        }
    }
}

/** The captcha as the backend sends it: a data URI ("data:image/png;base64,…") or bare Base64. */
private fun decodeCaptcha(image: String) = runCatching {
    // substringAfter returns the whole string when base64, is absent. So a data URI like
    // data:image/png;base64,<payload> yields <payload>, and bare Base64 passes unchanged. Invalid
    // Base64 throws, and runCatching turns that into null.
    val bytes = Base64.decode(image.substringAfter("base64,"), Base64.DEFAULT)
    // decodeByteArray returns null for bytes that are not an image, so the result is null in that
    // case too.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()

/** Send-code button shared by SMS and e-mail codes (they share the sending flag and countdown). */
@Composable
private fun SendCodeButton(form: AuthUiState.AuthForm, onClick: () -> Unit) {
    // Enabled only when no send is in flight and the countdown is at 0.
    OutlinedButton(onClick = onClick, enabled = !form.isCodeSending && form.codeCountdown == 0) {
        AppText(
            when {
                form.isCodeSending -> "发送中"
                // For example, codeCountdown 42 shows 42s. isCodeSending wins over the countdown
                // when both are set.
                form.codeCountdown > 0 -> "${form.codeCountdown}s"
                else -> "发送验证码"
            }
        )
    }
}

@Composable
private fun RowScope.AuthOutlinedButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    // weight(1f) makes the buttons in the row split its width equally.
    OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.weight(1f)) {
        AppText(label)
    }
}

@Composable
private fun SubmitButton(isSubmitting: Boolean, label: String, onClick: () -> Unit) {
    // Full width with a fixed 48 dp height, and disabled while isSubmitting is set.
    Button(onClick = onClick, enabled = !isSubmitting, modifier = Modifier.fillMaxWidth().height(48.dp)) {
        AppText(label)
    }
}

/** 我已阅读并同意《用户协议》和《隐私政策》, with the two documents opening in the browser. */
@Composable
private fun AgreementRow(accepted: Boolean, onEvent: (AuthEvent) -> Unit) {
    // Read here so the link actions can start the browser from it.
    val context = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Checking and unchecking go straight to the view model; the gate only reads the resulting
        // flag.
        Checkbox(checked = accepted, onCheckedChange = { onEvent(AuthEvent.OnAgreementAcceptedChange(it)) })
        // bodySmall's font size is passed down so the four text pieces match.
        AgreementLinks(context, MaterialTheme.typography.bodySmall.fontSize)
    }
}

@Composable
private fun RowScope.AgreementLinks(context: Context, size: androidx.compose.ui.unit.TextUnit) {
    // Four AppTexts placed in the caller's Row; only the two titles react to a tap.
    AppText("我已阅读并同意", fontSize = size)
    // Each title's tap runs an action built with the context; the joining texts do nothing on tap.
    AppText(
        "《用户协议》",
        fontSize = size,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.clickable(onClick = AgreementConfirmDialogTermsAction(context)),
    )
    AppText("和", fontSize = size)
    AppText(
        "《隐私政策》",
        fontSize = size,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.clickable(onClick = AgreementConfirmDialogPrivacyAction(context)),
    )
}

/** Asks for the agreement when a sign-in is tapped without it; agreeing continues that sign-in. */
@Composable
private fun AgreementConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val size = MaterialTheme.typography.bodySmall.fontSize
    // Back or a tap outside calls onDismiss, the same as 取消, which drops the pending sign-in.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = singletons.`lambda-15`.slot(),
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AppText("请先阅读并同意以下协议后继续：", fontSize = size)
                // AgreementLinks extends RowScope, so it needs this Row inside the dialog's
                // Column.
                Row { AgreementLinks(context, size) }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm, content = singletons.`lambda-13`.rowSlot()) },
        dismissButton = { TextButton(onClick = onDismiss, content = singletons.`lambda-14`.rowSlot()) },
    )
}

/**
 * One shared empty instance, so the selected tab's onClick is the same object on every
 * recomposition.
 */
private val NoAction: () -> Unit = {}

/** A lambda of AuthScreenSlots as a slot taking no receiver. */
private fun ComposableLambda.slot(): @Composable () -> Unit = { this(currentComposer, 0) }

/** A lambda of AuthScreenSlots as a RowScope slot (button content); it ignores the scope. */
private fun ComposableLambda.rowSlot(): @Composable RowScope.() -> Unit =
    { this@rowSlot(currentComposer, 0) }

/** Opens [url] in the browser; without one, nothing happens but a log line. */
internal fun openUrl(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the browser. Uri.parse does not
    // validate the url.
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: ActivityNotFoundException) {
        // Only ActivityNotFoundException is caught; any other exception from startActivity reaches
        // the caller.
        Log.w("AuthScreen", "No activity opens $url")
    }
}
