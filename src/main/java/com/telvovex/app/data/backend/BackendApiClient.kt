/*
 * Wraps the backend API as suspend functions: each endpoint method supplies a path, a request
 * object and a Gson Type for the reply, and most go through the get, post, put and delete helpers
 * into execute, which moves to the IO dispatcher and runs a BackendApiClientExecuteBlock. Bodies
 * are serialized with one shared Gson and sent on one shared OkHttp client. Login-type calls first
 * run invalidateAccountWork, which bumps an account generation and cancels in-flight work, and
 * save tokens only if the generation is unchanged afterwards. Token refresh runs under a mutex, so
 * callers holding the same rejected token cause one refresh.
 */
package com.telvovex.app.data.backend

import android.content.Context
import android.provider.Settings
import androidx.work.WorkManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telvovex.app.data.config.AppServerConfig
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.lang.reflect.Type
import java.net.Proxy
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/**
 * Treats HTTP 401 or backend code 40100 as an invalid login; any other throwable, including a
 * plain IOException, gives false.
 */
internal fun Throwable.isAuthInvalid(): Boolean {
    return when (this) {
        is BackendApiException -> httpCode == 401 || apiCode == 40100
        else -> false
    }
}

/**
 * Decides whether createTranscribeTask may try again: HTTP 500 and above, backend code 50000 and
 * above, or any other IOException. BackendApiException is itself an IOException, so it is matched
 * first; an HTTP 400 with code 40001 therefore gives false, not true.
 */
private fun Throwable.isRetryableTaskCreationError(): Boolean {
    return when (this) {
        is BackendApiException -> {
            // Copied into locals so the null checks smart-cast the nullable properties to Int.
            val code = httpCode
            val apiCode = apiCode
            (code != null && code >= 500) || (apiCode != null && apiCode >= 50000)
        }

        is IOException -> true
        else -> false
    }
}

/**
 * Uses form encoding with UTF-8, so a space becomes '+' and '/' becomes %2F; for example "A B/1"
 * encodes to "A+B%2F1".
 */
internal fun String.urlEncode(): String {
    return URLEncoder.encode(this, Charsets.UTF_8.name())
}

/**
 * One instance for the app; buildUrl is open, so a subclass can change where requests are sent.
 */
@Singleton
open class BackendApiClient @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val sessionStore: BackendSessionStore
) {
    companion object {
        private const val TAG = "BackendApiClient"
    }

    // Bumped whenever the signed-in account changes, so in-flight work can detect a switch.
    private val generation = AtomicLong()
    /**
     * Callers snapshot this before a request and compare it after; a different value means
     * invalidateAccountWork ran in between.
     */
    val accountGeneration: Long get() = generation.get()

    /**
     * Cancels every queued or running call on the shared client, not only those of the old
     * account, and all WorkManager jobs tagged transcription or recording_upload. Each WorkManager
     * cancel sits in runCatching, so a failure there neither stops the other tag nor reaches the
     * caller.
     */
    internal fun invalidateAccountWork() {
        // Bumped before cancelling, so a call that fails because of the cancel already sees the
        // new generation when it checks.
        generation.incrementAndGet()
        client.dispatcher.cancelAll()
        listOf("transcription", "recording_upload").forEach { tag ->
            runCatching { WorkManager.getInstance(context).cancelAllWorkByTag(tag) }
        }
    }

    /**
     * Throws if this coroutine is cancelled, even when expected is null. With a context, it throws
     * BackendAccountChangedException when the generation has moved, or when the stored session is
     * gone or belongs to another user. Example: a context taken at generation 3 fails after one
     * later login bumps it to 4.
     */
    internal suspend fun checkAccount(expected: BackendAccountContext?) {
        currentCoroutineContext().ensureActive()
        if (expected == null) return
        if (expected.generation != accountGeneration) throw BackendAccountChangedException()
        val current = sessionStore.getSession()
        if (current == null || current.userId != expected.userId) throw BackendAccountChangedException()
    }

    /**
     * Shared by the post and put helpers and by parseBackendError; by default, Gson leaves null
     * fields out of the JSON it writes.
     */
    internal val gson = Gson()

    /**
     * JSON content type with an explicit UTF-8 charset.
     */
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Passed only by regenerateSummary as readTimeoutSeconds; 120 seconds is four times the
     * client's 30-second read timeout.
     */
    private val SUMMARY_REQUEST_TIMEOUT_SECONDS = 120L

    /**
     * Shared by all requests; NO_PROXY makes it connect directly and ignore any system proxy
     * setting. Its dispatcher is the one that invalidateAccountWork cancels.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .proxy(Proxy.NO_PROXY)
        .build()


    /**
     * Serializes refreshSession, so only one refresh request is in flight at a time.
     */
    private val refreshMutex = Mutex()

    /**
     * Exposes the store's flow directly; the client adds no caching of its own.
     */
    val sessionFlow: Flow<BackendSession?> = sessionStore.sessionFlow

    suspend fun currentSession(): BackendSession? = sessionStore.getSession()

    /**
     * Clears earlier account work, posts the credentials without auth, and saves the tokens only
     * if no other login, logout or registration ran meanwhile. It then reads the session back and
     * throws IllegalStateException if the store yields none.
     */
    suspend fun login(
        email: String,
        password: String,
        captchaId: String,
        captchaCode: String
    ): BackendSession = withContext(Dispatchers.IO) {
        invalidateAccountWork()
        // The local shadows the property, so the later check reads the live value through
        // this@BackendApiClient.
        val accountGeneration = accountGeneration
        val response: BackendAuthResponse = post(
            path = "v1/auth/login",
            body = BackendLoginRequest(
                email = email,
                password = password,
                captchaId = captchaId,
                captchaCode = captchaCode
            ),
            requiresAuth = false,
            responseType = object : TypeToken<BackendAuthResponse>() {}.type
        )
        // A changed generation means a newer account action started during the request; throwing
        // here keeps this response from overwriting that action's state.
        if (accountGeneration != this@BackendApiClient.accountGeneration) throw BackendAccountChangedException()
        sessionStore.saveAuth(response)
        sessionStore.getSession() ?: throw IllegalStateException("登录信息保存失败")
    }

    /**
     * Same generation-guarded flow as login, posting only the authorization code.
     */
    suspend fun wechatAppLogin(code: String): BackendSession = withContext(Dispatchers.IO) {
        invalidateAccountWork()
        val accountGeneration = accountGeneration
        val response: BackendAuthResponse = post(
            path = "v1/auth/wechat/app/login",
            body = BackendWechatAppLoginRequest(code = code),
            requiresAuth = false,
            responseType = object : TypeToken<BackendAuthResponse>() {}.type
        )
        if (accountGeneration != this@BackendApiClient.accountGeneration) throw BackendAccountChangedException()
        sessionStore.saveAuth(response)
        sessionStore.getSession() ?: throw IllegalStateException("微信登录信息保存失败")
    }

    /**
     * Sent without auth; postNullable passes nullable = true to execute with a Unit? type.
     */
    suspend fun sendPhoneVerificationCode(
        phone: String,
        captchaId: String,
        captchaCode: String
    ) = withContext(Dispatchers.IO) {
        postNullable<Unit>(
            path = "v1/auth/phone-verification-code",
            body = BackendPhoneVerificationCodeRequest(
                phone = phone,
                captchaId = captchaId,
                captchaCode = captchaCode
            ),
            requiresAuth = false,
            responseType = object : TypeToken<Unit?>() {}.type
        )
    }

    /**
     * Same guarded flow as login, using a phone number and a code.
     */
    suspend fun phoneLogin(phone: String, code: String): BackendSession = withContext(Dispatchers.IO) {
        invalidateAccountWork()
        val accountGeneration = accountGeneration
        val response: BackendAuthResponse = post(
            path = "v1/auth/phone-login",
            body = BackendPhoneLoginRequest(phone = phone, code = code),
            requiresAuth = false,
            responseType = object : TypeToken<BackendAuthResponse>() {}.type
        )
        if (accountGeneration != this@BackendApiClient.accountGeneration) throw BackendAccountChangedException()
        sessionStore.saveAuth(response)
        sessionStore.getSession() ?: throw IllegalStateException("手机号登录信息保存失败")
    }

    /**
     * Unlike sendPhoneVerificationCode, this goes out with auth and sends no captcha fields.
     */
    suspend fun sendBindPhoneCode(phone: String) = withContext(Dispatchers.IO) {
        postNullable<Unit>(
            path = "v1/user/phone/verification-code",
            body = BackendBindPhoneCodeRequest(phone = phone),
            requiresAuth = true,
            responseType = object : TypeToken<Unit?>() {}.type
        )
    }

    /**
     * If the PUT yields null, getUserProfile fetches the profile instead; because getUserProfile
     * already saves it, that path writes the same profile to the store twice.
     */
    suspend fun bindPhone(phone: String, code: String): BackendUserProfile = withContext(Dispatchers.IO) {
        val response = putNullable<BackendUserProfile?>(
            path = "v1/user/phone",
            body = BackendBindPhoneRequest(phone = phone, code = code),
            requiresAuth = true,
            responseType = object : TypeToken<BackendUserProfile?>() {}.type
        ) ?: getUserProfile()
        sessionStore.saveUserProfile(response)
        response
    }

    /**
     * Cancels account work first, then tries to unregister the push device and end the server
     * session, ignoring failures of either. The local session is cleared only if no new login
     * bumped the generation during those calls.
     */
    suspend fun logout() = withContext(Dispatchers.IO) {
        invalidateAccountWork()
        val accountGeneration = accountGeneration
        runCatching { unregisterPushDevice() }
        runCatching {
            postNullable<Unit>(
                path = "v1/auth/logout",
                body = emptyMap<String, String>(),
                requiresAuth = true,
                responseType = object : TypeToken<Unit?>() {}.type
            )
        }
        // If a login started after this logout, the generation differs, and that login's freshly
        // saved session is kept rather than cleared.
        if (accountGeneration == this@BackendApiClient.accountGeneration) sessionStore.clear()
    }

    /**
     * Only calls the server: it neither cancels account work nor clears the local session.
     */
    suspend fun deleteAccount() = withContext(Dispatchers.IO) {
        postNullable<Unit>(
            path = "v1/auth/delete-account",
            body = emptyMap<String, String>(),
            requiresAuth = true,
            responseType = object : TypeToken<Unit?>() {}.type
        )
    }

    /**
     * A null expireDays is left out of the JSON body, because Gson skips null fields by default.
     */
    suspend fun createMcpApiKey(name: String, expireDays: Int?): McpKey = withContext(Dispatchers.IO) {
        post(
            path = "v1/user/mcp-api-keys",
            body = McpKeyCreateRequest(name = name, expireDays = expireDays),
            requiresAuth = true,
            responseType = object : TypeToken<McpKey>() {}.type
        )
    }

    suspend fun getMcpApiKeys(): List<McpKey> = withContext(Dispatchers.IO) {
        get(
            path = "v1/user/mcp-api-keys",
            requiresAuth = true,
            responseType = object : TypeToken<List<McpKey>>() {}.type
        )
    }

    /**
     * delete discards any reply body and returns Unit.
     */
    suspend fun deleteMcpApiKey(id: Long) = withContext(Dispatchers.IO) {
        delete(path = "v1/user/mcp-api-keys/$id", requiresAuth = true)
    }

    /**
     * Every successful fetch also writes the profile to the session store, so callers need not
     * save it.
     */
    suspend fun getUserProfile(): BackendUserProfile = withContext(Dispatchers.IO) {
        get<BackendUserProfile>(
            path = "v1/user/profile",
            requiresAuth = true,
            responseType = object : TypeToken<BackendUserProfile>() {}.type
        ).also { profile ->
            sessionStore.saveUserProfile(profile)
        }
    }

    /**
     * Falls back to getUserProfile when the PUT yields null. The final save stores the PUT result,
     * and on the fallback path it repeats the save that getUserProfile already made.
     */
    suspend fun updateUserProfile(request: BackendUpdateProfileRequest): BackendUserProfile = withContext(Dispatchers.IO) {
        val profile = putNullable<BackendUserProfile?>(
            path = "v1/user/profile",
            body = request,
            requiresAuth = true,
            responseType = object : TypeToken<BackendUserProfile?>() {}.type
        ) ?: getUserProfile()
        sessionStore.saveUserProfile(profile)
        profile
    }

    /**
     * Uses the non-nullable put with a Unit type, unlike the profile updates, which accept a null
     * reply.
     */
    suspend fun updatePassword(request: BackendUpdatePasswordRequest) = withContext(Dispatchers.IO) {
        put<Unit>(
            path = "v1/user/password",
            body = request,
            requiresAuth = true,
            responseType = object : TypeToken<Unit>() {}.type
        )
    }

    /**
     * Fetched without auth, like the other login-flow endpoints.
     */
    suspend fun getCaptcha(): CaptchaResponse = withContext(Dispatchers.IO) {
        get(
            path = "v1/captcha",
            requiresAuth = false,
            responseType = object : TypeToken<CaptchaResponse>() {}.type
        )
    }

    suspend fun sendVerifyCode(email: String) = withContext(Dispatchers.IO) {
        postNullable<Unit>(
            path = "v1/auth/email-verification-code",
            body = BackendSendVerifyCodeRequest(email = email),
            requiresAuth = false,
            responseType = object : TypeToken<Unit?>() {}.type
        )
    }

    /**
     * Same guarded flow as login; the single password is sent as both password and
     * confirmPassword.
     */
    suspend fun register(email: String, password: String, verificationCode: String): BackendSession = withContext(Dispatchers.IO) {
        invalidateAccountWork()
        val accountGeneration = accountGeneration
        val response: BackendAuthResponse = post(
            path = "v1/auth/register",
            body = BackendRegisterRequest(
                email = email,
                verificationCode = verificationCode,
                password = password,
                confirmPassword = password
            ),
            requiresAuth = false,
            responseType = object : TypeToken<BackendAuthResponse>() {}.type
        )
        if (accountGeneration != this@BackendApiClient.accountGeneration) throw BackendAccountChangedException()
        sessionStore.saveAuth(response)
        sessionStore.getSession() ?: throw IllegalStateException("注册信息保存失败")
    }

    /**
     * Does not switch dispatchers itself; execute moves to Dispatchers.IO, as it does for every
     * call.
     */
    suspend fun prepareUpload(request: BackendPrepareUploadRequest): BackendPrepareUploadResponse {
        return post(
            path = "v1/oss/upload-prepare",
            body = request,
            requiresAuth = true,
            responseType = object : TypeToken<BackendPrepareUploadResponse>() {}.type
        )
    }

    suspend fun completeUpload(request: BackendCompleteUploadRequest): BackendPrepareUploadResponse {
        return post(
            path = "v1/oss/upload-complete",
            body = request,
            requiresAuth = true,
            responseType = object : TypeToken<BackendPrepareUploadResponse>() {}.type
        )
    }

    suspend fun getAsrModels(): List<BackendAsrModel> {
        return withContext(Dispatchers.IO) {
            get(
                path = "v1/transcribe/asr-models",
                requiresAuth = true,
                responseType = object : TypeToken<List<BackendAsrModel>>() {}.type
            )
        }
    }

    suspend fun getSummaryTemplates(): List<BackendSummaryTemplate> = withContext(Dispatchers.IO) {
        get(
            path = "v1/summary-templates",
            requiresAuth = true,
            responseType = object : TypeToken<List<BackendSummaryTemplate>>() {}.type
        )
    }

    suspend fun getSystemSummaryTemplates(): List<BackendSummaryTemplate> = withContext(Dispatchers.IO) {
        get(
            path = "v1/summary-templates/system",
            requiresAuth = true,
            responseType = object : TypeToken<List<BackendSummaryTemplate>>() {}.type
        )
    }

    /**
     * Lists templates under the mine path, which the create, update, delete and set-default calls
     * below also use.
     */
    suspend fun getMySummaryTemplates(): List<BackendSummaryTemplate> = withContext(Dispatchers.IO) {
        get(
            path = "v1/summary-templates/mine",
            requiresAuth = true,
            responseType = object : TypeToken<List<BackendSummaryTemplate>>() {}.type
        )
    }

    suspend fun createMySummaryTemplate(request: BackendSummaryTemplateUpdateRequest): BackendSummaryTemplate =
        withContext(Dispatchers.IO) {
        post(
            path = "v1/summary-templates/mine",
            body = request,
            requiresAuth = true,
            responseType = object : TypeToken<BackendSummaryTemplate>() {}.type
        )
    }

    suspend fun updateMySummaryTemplate(
        id: Long,
        request: BackendSummaryTemplateUpdateRequest
    ): BackendSummaryTemplate = withContext(Dispatchers.IO) {
        put(
            path = "v1/summary-templates/mine/$id",
            body = request,
            requiresAuth = true,
            responseType = object : TypeToken<BackendSummaryTemplate>() {}.type
        )
    }

    suspend fun deleteMySummaryTemplate(id: Long) = withContext(Dispatchers.IO) {
        delete(path = "v1/summary-templates/mine/$id", requiresAuth = true)
    }

    /**
     * Sends an empty JSON object as the PUT body; the template id goes in the path.
     */
    suspend fun setMySummaryTemplateAsDefault(templateId: Long): BackendSummaryTemplate =
        withContext(Dispatchers.IO) {
            put(
                path = "v1/summary-templates/mine/$templateId/default",
                body = emptyMap<String, String>(),
                requiresAuth = true,
                responseType = object : TypeToken<BackendSummaryTemplate>() {}.type
            )
        }

    suspend fun getDefaultSummaryTemplate(): BackendSummaryTemplate = withContext(Dispatchers.IO) {
        get(
            path = "v1/summary-templates/default",
            requiresAuth = true,
            responseType = object : TypeToken<BackendSummaryTemplate>() {}.type
        )
    }

    /**
     * Writes to the default template path directly, unlike the set-as-default calls, which pick a
     * template by id.
     */
    suspend fun updateDefaultSummaryTemplate(request: BackendSummaryTemplateUpdateRequest): BackendSummaryTemplate =
        withContext(Dispatchers.IO) {
        put(
            path = "v1/summary-templates/default",
            body = request,
            requiresAuth = true,
            responseType = object : TypeToken<BackendSummaryTemplate>() {}.type
        )
    }

    /**
     * Same as setMySummaryTemplateAsDefault, but without the mine segment in the path.
     */
    suspend fun setSummaryTemplateAsDefault(templateId: Long): BackendSummaryTemplate =
        withContext(Dispatchers.IO) {
            put(
                path = "v1/summary-templates/$templateId/default",
                body = emptyMap<String, String>(),
                requiresAuth = true,
                responseType = object : TypeToken<BackendSummaryTemplate>() {}.type
            )
        }

    // Up to three attempts, backing off one more second after each retryable failure.
    suspend fun createTranscribeTask(request: BackendCreateTaskRequest): BackendTaskResponse {
        // Keeps the latest failure for the fallback throw after the loop.
        var lastError: Exception? = null
        // Runs attempts 0, 1 and 2. After a retryable failure, attempt 0 waits 1 s and attempt 1
        // waits 2 s, so there is at most 3 s of delay before the third try.
        repeat(3) { attempt ->
            try {
                return post(
                    path = "v1/transcribe/tasks",
                    body = request,
                    requiresAuth = true,
                    responseType = object : TypeToken<BackendTaskResponse>() {}.type
                )
            } catch (e: Exception) {
                lastError = e
                // Non-retryable errors, such as a 4xx reply or a CancellationException, propagate
                // at once; a retryable one on the last attempt is rethrown too.
                if (!e.isRetryableTaskCreationError() || attempt == 2) throw e
                delay(1_000L * (attempt + 1))
            }
        }
        throw lastError ?: IOException("创建转写任务状态待确认")
    }

    suspend fun getTranscribeTask(taskId: Long): BackendTaskResponse {
        return get(
            path = "v1/transcribe/tasks/$taskId",
            requiresAuth = true,
            responseType = object : TypeToken<BackendTaskResponse>() {}.type
        )
    }

    /**
     * page and size are Ints, so putting them in the query string needs no encoding. This endpoint
     * calls the page size size, while the complaint and hotword lists use pageSize.
     */
    suspend fun getTranscribeTasks(page: Int = 1, size: Int = 20): BackendTaskListResponse {
        return withContext(Dispatchers.IO) {
            get(
                path = "v1/transcribe/tasks?page=$page&size=$size",
                requiresAuth = true,
                responseType = object : TypeToken<BackendTaskListResponse>() {}.type
            )
        }
    }

    /**
     * The reply is decoded straight to an Int, not to a wrapper object.
     */
    suspend fun getRemainingMinutes(): Int = withContext(Dispatchers.IO) {
        get(
            path = "v1/transcribe/remaining-minutes",
            requiresAuth = true,
            responseType = object : TypeToken<Int>() {}.type
        )
    }

    /**
     * The only call with a longer read timeout, SUMMARY_REQUEST_TIMEOUT_SECONDS.
     */
    suspend fun regenerateSummary(taskId: Long, request: BackendRegenerateSummaryRequest): BackendTaskResponse =
        withContext(Dispatchers.IO) {
            post(
                path = "v1/transcribe/tasks/$taskId/summary",
                body = request,
                requiresAuth = true,
                responseType = object : TypeToken<BackendTaskResponse>() {}.type,
                readTimeoutSeconds = SUMMARY_REQUEST_TIMEOUT_SECONDS
            )
        }

    /**
     * Like prepareUpload, relies on execute for the IO dispatcher.
     */
    suspend fun bindDevice(request: BackendBindDeviceRequest): BackendDeviceResponse {
        return post(
            path = "v1/devices/bind",
            body = request,
            requiresAuth = true,
            responseType = object : TypeToken<BackendDeviceResponse>() {}.type
        )
    }

    /**
     * deviceSn is URL-encoded because it is a path segment.
     */
    suspend fun unbindDevice(deviceSn: String, cpuId: String? = null) {
        withContext(Dispatchers.IO) {
            // A null or blank cpuId sends {}; otherwise the body is {"cpuId": value}. For example,
            // a cpuId of "  " gives {}.
            val body = if (cpuId.isNullOrBlank()) {
                emptyMap<String, String>()
            } else {
                mapOf("cpuId" to cpuId)
            }
            post<Unit>(
                path = "v1/devices/unbind/${deviceSn.urlEncode()}",
                body = body,
                requiresAuth = true,
                responseType = object : TypeToken<Unit>() {}.type
            )
        }
    }

    suspend fun getMyDevices(): List<BackendDeviceResponse> = withContext(Dispatchers.IO) {
        get(
            path = "v1/devices/my",
            requiresAuth = true,
            responseType = object : TypeToken<List<BackendDeviceResponse>>() {}.type
        )
    }

    /**
     * deviceSn is URL-encoded into the path, as in unbindDevice.
     */
    suspend fun getDeviceDetail(deviceSn: String): BackendDeviceResponse = withContext(Dispatchers.IO) {
        get(
            path = "v1/devices/${deviceSn.urlEncode()}",
            requiresAuth = true,
            responseType = object : TypeToken<BackendDeviceResponse>() {}.type
        )
    }

    suspend fun getUnreadNotifications(): List<BackendNotification> = withContext(Dispatchers.IO) {
        get(
            path = "v1/notifications/unread",
            requiresAuth = true,
            responseType = object : TypeToken<List<BackendNotification>>() {}.type
        )
    }

    /**
     * Marks one notification read with an empty JSON body, using the non-nullable post with a Unit
     * type.
     */
    suspend fun markNotificationRead(id: Long) = withContext(Dispatchers.IO) {
        post<Unit>(
            path = "v1/notifications/$id/read",
            body = emptyMap<String, String>(),
            requiresAuth = true,
            responseType = object : TypeToken<Unit>() {}.type
        )
    }

    /**
     * The provider value is fixed; unregisterPushDevice sends the same value as a query parameter.
     */
    suspend fun registerPushDevice(registrationId: String) = withContext(Dispatchers.IO) {
        putNullable<Unit>(
            path = "v1/push-devices/current",
            body = BackendPushDeviceRequest(provider = "JPUSH", registrationId = registrationId),
            requiresAuth = true,
            responseType = object : TypeToken<Unit?>() {}.type
        )
    }

    /**
     * There is no request body, so the provider goes in the query string.
     */
    suspend fun unregisterPushDevice() = withContext(Dispatchers.IO) {
        delete(path = "v1/push-devices/current?provider=JPUSH", requiresAuth = true)
    }

    suspend fun submitComplaint(request: BackendComplaintRequest): BackendComplaintReport = withContext(Dispatchers.IO) {
        post(
            path = "v1/complaint-reports",
            body = request,
            requiresAuth = true,
            responseType = object : TypeToken<BackendComplaintReport>() {}.type
        )
    }

    /**
     * Paged with page and pageSize, defaulting to the first 20 entries.
     */
    suspend fun getMyComplaintReports(page: Int = 1, pageSize: Int = 20): BackendComplaintListResponse =
        withContext(Dispatchers.IO) {
            get(
                path = "v1/complaint-reports/my?page=$page&pageSize=$pageSize",
                requiresAuth = true,
                responseType = object : TypeToken<BackendComplaintListResponse>() {}.type
            )
        }

    suspend fun getComplaintReport(id: Long): BackendComplaintReport = withContext(Dispatchers.IO) {
        get(
            path = "v1/complaint-reports/$id",
            requiresAuth = true,
            responseType = object : TypeToken<BackendComplaintReport>() {}.type
        )
    }

    /**
     * Same paging parameters and defaults as getMyComplaintReports.
     */
    suspend fun getHotwordTables(page: Int = 1, pageSize: Int = 20): BackendHotwordTableListResponse =
        withContext(Dispatchers.IO) {
            get(
                path = "v1/hotword-tables?page=$page&pageSize=$pageSize",
                requiresAuth = true,
                responseType = object : TypeToken<BackendHotwordTableListResponse>() {}.type
            )
        }

    suspend fun createHotwordTable(request: BackendCreateHotwordTableRequest): BackendHotwordTable =
        withContext(Dispatchers.IO) {
            post(
                path = "v1/hotword-tables",
                body = request,
                requiresAuth = true,
                responseType = object : TypeToken<BackendHotwordTable>() {}.type
            )
        }

    suspend fun getHotwordTableDetail(id: Long): BackendHotwordTable = withContext(Dispatchers.IO) {
        get(
            path = "v1/hotword-tables/$id",
            requiresAuth = true,
            responseType = object : TypeToken<BackendHotwordTable>() {}.type
        )
    }

    suspend fun updateHotwordTable(id: Long, request: BackendCreateHotwordTableRequest): BackendHotwordTable =
        withContext(Dispatchers.IO) {
            put(
                path = "v1/hotword-tables/$id",
                body = request,
                requiresAuth = true,
                responseType = object : TypeToken<BackendHotwordTable>() {}.type
            )
        }

    /**
     * Empty JSON body; the id in the path selects the table.
     */
    suspend fun setHotwordTableAsDefault(id: Long): BackendHotwordTable = withContext(Dispatchers.IO) {
        put(
            path = "v1/hotword-tables/$id/default",
            body = emptyMap<String, String>(),
            requiresAuth = true,
            responseType = object : TypeToken<BackendHotwordTable>() {}.type
        )
    }

    suspend fun deleteHotwordTable(id: Long) = withContext(Dispatchers.IO) {
        delete(path = "v1/hotword-tables/$id", requiresAuth = true)
    }

    /**
     * Delegates to checkOtaItems on the IO dispatcher, handing it this client.
     */
    suspend fun checkOta(deviceSn: String, mcu94tVersion: String?, py032fVersion: String?, hardwareVersion: String?): List<BackendOtaItem> =
        withContext(Dispatchers.IO) {
            checkOtaItems(this@BackendApiClient, deviceSn, mcu94tVersion, py032fVersion, hardwareVersion)
        }

    /**
     * Returns the Int from sendOtaProgress unchanged.
     */
    suspend fun reportOtaProgress(request: BackendOtaProgressRequest): Int =
        withContext(Dispatchers.IO) {
            sendOtaProgress(request)
        }

    /**
     * Under the lock, reuses the stored session when its token already differs from the rejected
     * one. Otherwise it posts the refresh token without auth and saves the reply only if both the
     * generation and the stored user are unchanged. Example: two calls rejected with token A queue
     * on the mutex; the first refreshes to B, and the second sees that B differs from A and
     * returns B without a second request. A null invalidatedAccessToken always refreshes.
     */
    internal suspend fun refreshSession(invalidatedAccessToken: String? = null): BackendSession = refreshMutex.withLock {
        val accountGeneration = accountGeneration
        val session = sessionStore.getSession() ?: throw IllegalStateException("请先登录账号")
        // The stored token already differs from the rejected one, so another caller has refreshed it.
        if (invalidatedAccessToken != null && session.accessToken != invalidatedAccessToken) return@withLock session
        val response: BackendAuthResponse = post(
            path = "v1/auth/refresh",
            body = BackendRefreshRequest(refreshToken = session.refreshToken),
            requiresAuth = false,
            responseType = object : TypeToken<BackendAuthResponse>() {}.type
        )
        // A login or logout during the refresh request makes the new tokens stale, so they are
        // dropped.
        if (accountGeneration != this@BackendApiClient.accountGeneration) throw BackendAccountChangedException()
        val current = sessionStore.getSession()
        // Even with an unchanged generation, tokens are saved only if the store still holds a
        // session for the same user.
        if (current == null || current.userId != session.userId) throw BackendAccountChangedException()
        sessionStore.saveAuth(response)
        sessionStore.getSession() ?: throw IllegalStateException("刷新登录信息失败")
    }

    /**
     * Returns the stored session unless it is expired or a refresh is forced. The current token is
     * passed on so that, if another caller refreshed first, refreshSession returns that result
     * instead of refreshing again.
     */
    internal suspend fun requireSession(forceRefresh: Boolean = false): BackendSession {
        val session = sessionStore.getSession() ?: throw IllegalStateException("请先登录账号")
        if (!forceRefresh && !session.isExpired()) return session
        return refreshSession(session.accessToken)
    }

    /**
     * The cast to T is unchecked; a responseType that does not match T fails only where the caller
     * uses the value, as a ClassCastException.
     */
    internal suspend fun <T> get(path: String, requiresAuth: Boolean, responseType: Type): T {
        return execute(
            method = "GET",
            path = path,
            body = null,
            requiresAuth = requiresAuth,
            responseType = responseType,
            nullable = false
        ) as T
    }

    /**
     * Differs from get only by passing nullable = true.
     */
    private suspend fun <T> getNullable(path: String, requiresAuth: Boolean, responseType: Type): T {
        return execute(
            method = "GET",
            path = path,
            body = null,
            requiresAuth = requiresAuth,
            responseType = responseType,
            nullable = true
        ) as T
    }

    /**
     * The body is serialized to JSON here, before execute. readTimeoutSeconds is forwarded only by
     * this helper and defaults to null.
     */
    internal suspend fun <T> post(path: String, body: Any, requiresAuth: Boolean, responseType: Type, readTimeoutSeconds: Long? = null): T {
        return execute(
            method = "POST",
            path = path,
            body = gson.toJson(body),
            requiresAuth = requiresAuth,
            responseType = responseType,
            nullable = false,
            readTimeoutSeconds = readTimeoutSeconds
        ) as T
    }

    /**
     * Differs from post only by nullable = true and by having no timeout override.
     */
    private suspend fun <T> postNullable(path: String, body: Any, requiresAuth: Boolean, responseType: Type): T {
        return execute(
            method = "POST",
            path = path,
            body = gson.toJson(body),
            requiresAuth = requiresAuth,
            responseType = responseType,
            nullable = true
        ) as T
    }

    /**
     * Non-nullable PUT; like post, it serializes the body with the shared Gson.
     */
    private suspend fun <T> put(path: String, body: Any, requiresAuth: Boolean, responseType: Type): T {
        return execute(
            method = "PUT",
            path = path,
            body = gson.toJson(body),
            requiresAuth = requiresAuth,
            responseType = responseType,
            nullable = false
        ) as T
    }

    /**
     * Differs from put only by nullable = true.
     */
    private suspend fun <T> putNullable(path: String, body: Any, requiresAuth: Boolean, responseType: Type): T {
        return execute(
            method = "PUT",
            path = path,
            body = gson.toJson(body),
            requiresAuth = requiresAuth,
            responseType = responseType,
            nullable = true
        ) as T
    }

    /**
     * Always sends no body, expects Unit? with nullable = true, and discards the result.
     */
    private suspend fun delete(path: String, requiresAuth: Boolean) {
        execute(
            method = "DELETE",
            path = path,
            body = null,
            requiresAuth = requiresAuth,
            responseType = object : TypeToken<Unit?>() {}.type,
            nullable = true
        )
    }

    /**
     * Switches to Dispatchers.IO and hands every argument to BackendApiClientExecuteBlock, which
     * runs in this coroutine scope; retried defaults to false for callers here.
     */
    internal suspend fun execute(
        method: String,
        path: String,
        body: String?,
        requiresAuth: Boolean,
        responseType: Type,
        nullable: Boolean,
        retried: Boolean = false,
        readTimeoutSeconds: Long? = null
    ): Any? = withContext(Dispatchers.IO) {
        // The arguments are positional and in a different order from the parameters above, so any
        // change to either list must keep them lined up.
        BackendApiClientExecuteBlock(requiresAuth, this@BackendApiClient, path, method, body, readTimeoutSeconds, retried, responseType, nullable).run(this)
    }

    /**
     * Resolves a relative path through AppServerConfig; it is open, so a subclass can return
     * another base.
     */
    internal open fun buildUrl(path: String): String {
        return AppServerConfig.apiUrl(path)
    }

    /**
     * Reads the platform's ANDROID_ID, falling back to an empty string when it is null.
     */
    internal fun deviceId(): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    internal fun parseBackendError(body: String, httpCode: Int): BackendApiException {
        // Invalid JSON makes fromJson throw, and runCatching turns that into a null envelope. An
        // empty body also yields null, so both cases take the fallback message.
        val envelope = runCatching {
            gson.fromJson(body, BackendEnvelope::class.java)
        }.getOrNull()
        // If the envelope has no usable message, the HTTP code is put into the fallback text. For
        // example, a 502 with an HTML body gives apiCode null and the message "网络请求失败: HTTP
        // 502".
        return BackendApiException(
            httpCode = httpCode,
            apiCode = envelope?.code,
            message = envelope?.message?.takeIf { it.isNotBlank() } ?: "网络请求失败: HTTP $httpCode"
        )
    }

}
