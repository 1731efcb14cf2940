// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), which can't be had here. It also plays the WeChat
// app: a SendAuth request is authorized at once for the WeChat user named by the system property
// telvovex.wechat.openid (default "wx-standin-user"), and the answer is delivered the way WeChat does it, by
// starting the requesting app's <package>.wxapi.WXEntryActivity with the answer in its extras. The code is
// "wxsa." + Base64url(openid) + "." + a random nonce; the backend stand-in takes the openid from it, once.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

final class StandInWeChat implements IWXAPI {
    static final String EXTRA_COMMAND = "_wxapi_command_type";
    static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    static final String EXTRA_CODE = "_wxapi_sendauth_resp_token";
    static final String EXTRA_STATE = "_wxapi_sendauth_resp_state";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;
    private final String appId;
    private String registeredAppId;

    StandInWeChat(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        if (appId == null || appId.trim().isEmpty()) return false;
        registeredAppId = appId;
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!(req instanceof SendAuth.Req) || registeredAppId == null || !registeredAppId.equals(appId)) {
            return false;
        }
        Intent answer = new Intent()
                .setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_COMMAND, ConstantsAPI.COMMAND_SENDAUTH)
                .putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK)
                .putExtra(EXTRA_CODE, authCode())
                .putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
        context.startActivity(answer);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || handler == null || extras.getInt(EXTRA_COMMAND, 0) != ConstantsAPI.COMMAND_SENDAUTH) {
            return false;
        }
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = extras.getInt(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_SENT_FAILED);
        resp.code = extras.getString(EXTRA_CODE);
        resp.state = extras.getString(EXTRA_STATE);
        handler.onResp(resp);
        return true;
    }

    private static String authCode() {
        String openid = System.getProperty("telvovex.wechat.openid", "wx-standin-user");
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return "wxsa." + encoder.encodeToString(openid.getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(nonce);
    }
}
