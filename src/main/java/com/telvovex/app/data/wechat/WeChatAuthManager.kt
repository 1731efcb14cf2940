/*
 * Runs a WeChat login: startLogin registers the app, checks that the client is installed, sends a
 * SendAuth request with a time-based state and remembers that state in pendingState.
 * handleAuthResponse takes the SDK's response, checks the state and code, maps each error code to
 * a WeChatAuthResult and emits it on authResults. currentSignatureMd5 supplies the app's
 * signing-certificate MD5 for logs and error messages. A Success needs startLogin to have set
 * pendingState first; otherwise an ERR_OK response becomes a mismatch Failure.
 */
package com.telvovex.app.data.wechat

import android.content.Context
import android.os.Build
import android.util.Log
import com.telvovex.app.BuildConfig
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.MessageDigest
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

@Singleton
class WeChatAuthManager @Inject constructor(
    @ApplicationContext context: Context
) {
    private val appContext = context.applicationContext
    private val appId = BuildConfig.WECHAT_APP_ID

    /**
     * Created on first use; handleAuthResponse never touches it, and a blank appId returns before
     * it is built.
     */
    private val api: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(appContext, appId, true)
    }

    /**
     * With no replay, only collectors already subscribed get a result. The one-slot buffer lets
     * tryEmit succeed while a slow collector is busy. A result is lost when no one is collecting
     * or the slot is already full.
     */
    private val _authResults = MutableSharedFlow<WeChatAuthResult>(extraBufferCapacity = 1)
    val authResults: SharedFlow<WeChatAuthResult> = _authResults

    /**
     * Volatile so a state written by startLogin is seen by handleAuthResponse when the two run on
     * different threads.
     */
    @Volatile
    private var pendingState: String? = null

    fun startLogin(): Result<Unit> {
        if (appId.isBlank()) {
            return Result.failure(IllegalStateException("未配置微信 AppID"))
        }
        api.registerApp(appId)
        val packageName = appContext.packageName
        Log.d(
            TAG,
            "启动微信登录: appId=$appId, package=$packageName, signatureMd5=${currentSignatureMd5().orEmpty()}, installed=${api.isWXAppInstalled}"
        )
        if (!api.isWXAppInstalled) {
            return Result.failure(IllegalStateException("请先安装微信"))
        }
        val request = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            // Each call makes a new state from the millisecond clock, so a response to an earlier
            // request no longer matches.
            state = "telvovex_wechat_login_${System.currentTimeMillis()}"
        }
        // Stored before sendReq and kept even when sendReq returns false.
        pendingState = request.state
        return if (api.sendReq(request)) {
            Result.success(Unit)
        } else {
            Result.failure(IllegalStateException("无法调起微信授权"))
        }
    }

    fun handleAuthResponse(response: BaseResp) {
        // Responses of other types are dropped without emitting anything.
        if (response.type != ConstantsAPI.COMMAND_SENDAUTH) {
            return
        }
        val authResponse = response as? SendAuth.Resp
        val errCode = response.errCode
        val errStr = response.errStr
        Log.w(
            TAG,
            "微信授权返回: errCode=$errCode, errStr=$errStr, authResponsePresent=${authResponse != null}, package=${appContext.packageName}, signatureMd5=${currentSignatureMd5().orEmpty()}"
        )
        val result = when (errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // A missing SendAuth.Resp, a state not issued by startLogin or a blank code is
                // still reported as a Failure, even when errCode is ERR_OK.
                val expectedState = pendingState
                val code = authResponse?.code.orEmpty()
                // A missing SendAuth.Resp gives a null state, and a null state never equals a
                // stored non-null state.
                if (expectedState == null || authResponse?.state != expectedState) {
                    WeChatAuthResult.Failure("微信授权状态不匹配")
                } else if (code.isBlank()) {
                    WeChatAuthResult.Failure("微信未返回授权码")
                } else {
                    // Cleared only on success, so a repeated response with the same state then
                    // fails; failures keep the state.
                    pendingState = null
                    WeChatAuthResult.Success(code = code)
                }
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                WeChatAuthResult.Failure(
                    "微信授权被拒绝，请核对开放平台包名 ${appContext.packageName} 和签名 ${currentSignatureMd5().orEmpty()}"
                )
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                WeChatAuthResult.Failure("已取消微信登录")
            }
            BaseResp.ErrCode.ERR_UNSUPPORT -> {
                WeChatAuthResult.Failure("当前微信版本不支持登录")
            }
            BaseResp.ErrCode.ERR_SENT_FAILED -> {
                WeChatAuthResult.Failure("微信请求发送失败")
            }
            BaseResp.ErrCode.ERR_BAN -> {
                WeChatAuthResult.Failure(
                    "微信签名校验失败，请确认开放平台 Android 应用签名已生效：${currentSignatureMd5().orEmpty()}"
                )
            }
            else -> {
                // The SDK's errStr is used when it is non-blank; otherwise a generic message
                // carrying the numeric errCode.
                WeChatAuthResult.Failure(
                    errStr?.takeIf { it.isNotBlank() }
                        ?: "微信登录失败(errCode=$errCode)，请核对微信开放平台包名和应用签名"
                )
            }
        }
        _authResults.tryEmit(result)
    }

    /**
     * Returns null on any exception or when no signer is found; callers turn that into an empty
     * string.
     */
    private fun currentSignatureMd5(): String? {
        return runCatching {
            // API 28 and up read signing certificates; older versions fall back to the deprecated
            // signatures flag.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appContext.packageManager.getPackageInfo(
                    appContext.packageName,
                    android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
                )
            } else {
                @Suppress("DEPRECATION")
                appContext.packageManager.getPackageInfo(
                    appContext.packageName,
                    android.content.pm.PackageManager.GET_SIGNATURES
                )
            }

            val signatureBytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Only the first signer is hashed.
                packageInfo.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures?.firstOrNull()?.toByteArray()
            } ?: return@runCatching null

            // Each digest byte becomes two hex digits, then the whole string is uppercased. For
            // example, byte -1 becomes "ff" and then "FF", and the 16-byte digest becomes 32
            // characters.
            MessageDigest.getInstance("MD5")
                .digest(signatureBytes)
                .joinToString("") { "%02x".format(it) }
                .uppercase(Locale.ROOT)
        }.getOrNull()
    }

    companion object {
        private const val TAG = "WeChatAuthManager"
    }
}
