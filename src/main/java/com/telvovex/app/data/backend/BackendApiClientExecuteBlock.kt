/*
 * Builds one OkHttp request to the backend, runs it as a blocking call inside a suspend function,
 * and unwraps a BackendEnvelope into responseType. run works out the caller's account context and
 * calls client.checkAccount before and after getting the session, and again once the response
 * arrives. An auth failure goes through refreshAndRetry, whether it comes as HTTP 401/403 or as an
 * envelope error for which isAuthInvalid is true. refreshAndRetry runs a copy of this block with
 * retried set to true, so each call refreshes at most once.
 */
package com.telvovex.app.data.backend

import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class BackendApiClientExecuteBlock(
    private val requiresAuth: Boolean,
    private val client: BackendApiClient,
    private val path: String,
    private val method: String,
    private val body: String?,
    private val readTimeoutSeconds: Long?,
    private val retried: Boolean,
    private val responseType: Type,
    private val nullable: Boolean
) {
    suspend fun run(scope: CoroutineScope): Any? {
        // The account is taken from the coroutine context first, so a retry running inside
        // withContext(account) keeps the first attempt's account. Otherwise it is built from the
        // stored session and the current accountGeneration.
        val account = if (requiresAuth) {
            scope.coroutineContext[BackendAccountContext]
                ?: client.sessionStore.getSession()
                    ?.let { BackendAccountContext(it.userId, client.accountGeneration) }
        } else null
        client.checkAccount(account)
        val authSession = if (requiresAuth) client.requireSession() else null
        // The account is checked again after requireSession, since the account may change while
        // the session is being obtained.
        client.checkAccount(account)
        val url = client.buildUrl(path)
        val requestBuilder = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .header("X-Device-Id", client.deviceId())
            .header("X-Platform", "android")
            .header("X-App-Version", "1.2.4")

        authSession?.let { session ->
            requestBuilder.header("Authorization", "Bearer ${session.accessToken}")
        }
        if (method == "GET") {
            requestBuilder.get()
        } else {
            // A non-GET request with a null body sends "{}", so a POST without a body still
            // carries a JSON object.
            requestBuilder.method(method, (body ?: "{}").toRequestBody(client.jsonMediaType))
        }
        // With a per-call read timeout, a new client is derived from the shared one. With null,
        // the shared client is used as it is.
        val httpClient = readTimeoutSeconds?.let {
            client.client.newBuilder()
                .readTimeout(it, TimeUnit.SECONDS)
                .build()
        } ?: client.client
        return httpClient.newCall(requestBuilder.build()).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            client.checkAccount(account)
            // Only the first attempt may refresh. On the retried run, a 401 goes on to
            // parseBackendError.
            if ((response.code == 401 || response.code == 403) && requiresAuth && !retried) {
                return@use refreshAndRetry(authSession, account)
            }
            if (!response.isSuccessful) {
                throw client.parseBackendError(raw, response.code)
            }
            val trimmed = raw.trimStart()
            // A body that starts with "<" after leading whitespace is an HTML page, not JSON.
            if (trimmed.startsWith("<")) throw IOException("接口返回了页面内容，请检查接口地址: $url")
            val envelopeType = TypeToken.getParameterized(BackendEnvelope::class.java, responseType).type
            // Parse errors become an IOException. A null parse result throws a separate
            // IOException.
            val envelope = runCatching<BackendEnvelope<Any?>?> {
                client.gson.fromJson(raw, envelopeType)
            }.getOrElse { error ->
                throw IOException("接口返回格式异常: ${error.message}")
            }
                ?: throw IOException("接口返回为空")
            // A 2xx HTTP response can still carry a failing envelope code. A blank message is
            // replaced by a default text.
            if (envelope.code != 200) {
                val error = BackendApiException(
                    apiCode = envelope.code,
                    message = envelope.message.ifBlank { "请求失败" }
                )
                if (requiresAuth && error.isAuthInvalid() && !retried) {
                    return@use refreshAndRetry(authSession, account)
                }
                throw error
            }
            if (nullable) envelope.data else BackendResponsePayload.valueOrThrow(envelope.data, responseType)
        }
    }

    // Refreshes the session once and repeats the request; on an invalid-auth failure for the
    // still-current account, the stored session is dropped before rethrowing.
    private suspend fun refreshAndRetry(session: BackendSession?, account: BackendAccountContext?): Any? =
        try {
            client.checkAccount(account)
            client.refreshSession(session?.accessToken)
            client.checkAccount(account)
            // The account is passed as the coroutine context, so the nested run resolves the same
            // account. With no account, the current context is kept.
            withContext(account ?: EmptyCoroutineContext) {
                retryAfterAccountCheck(this)
            }
        } catch (error: Exception) {
            // The session is cleared only while the generation still matches. A failed refresh for
            // an older account therefore leaves the newer account's session alone.
            if (error.isAuthInvalid() && account != null && account.generation == client.accountGeneration) {
                client.invalidateAccountWork()
                client.sessionStore.clear()
            }
            throw error
        }

    private suspend fun retryAfterAccountCheck(scope: CoroutineScope): Any? =
        BackendApiClientExecuteBlock(
            requiresAuth = requiresAuth,
            client = client,
            path = path,
            method = method,
            body = body,
            readTimeoutSeconds = readTimeoutSeconds,
            retried = true,
            responseType = responseType,
            nullable = nullable
        ).run(scope)
}
