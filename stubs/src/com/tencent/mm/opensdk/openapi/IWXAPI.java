// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), which can't be had here: the app's handle on WeChat.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;
import com.tencent.mm.opensdk.modelbase.BaseReq;

/** The app's handle on WeChat: register, send a request, read an answer delivered by intent. */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
