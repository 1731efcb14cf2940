/*
 * Activity that takes WeChat SDK intents on first launch and on re-delivery and passes them to the
 * SDK, which calls back onReq or onResp here. Responses go to the injected auth manager, and the
 * activity then closes. Requests are ignored.
 */
package com.telvovex.app.wxapi

import android.os.Bundle
import android.content.Intent
import androidx.activity.ComponentActivity
import com.telvovex.app.BuildConfig
import com.telvovex.app.data.wechat.WeChatAuthManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(ComponentActivity::class)
class WXEntryActivity : Hilt_WXEntryActivity(), IWXAPIEventHandler {
    @Inject
    lateinit var weChatAuthManager: WeChatAuthManager

    override fun onCreate(savedInstanceState: Bundle?) {
        // Hilt injects weChatAuthManager during super.onCreate, which must happen before onResp
        // can use it.
        super.onCreate(savedInstanceState)
        handleWeChatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest delivered intent.
        setIntent(intent)
        handleWeChatIntent(intent)
    }

    override fun onReq(req: BaseReq) = Unit

    override fun onResp(resp: BaseResp) {
        weChatAuthManager.handleAuthResponse(resp)
        finish()
    }

    private fun handleWeChatIntent(intent: Intent) {
        // Builds a new API instance per intent with the build-config app id and signature checking
        // off.
        WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, false)
            .handleIntent(intent, this)
    }
}
