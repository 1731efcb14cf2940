// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), which can't be had here: makes the handle.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

/** Makes the app's handle on WeChat. */
public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInWeChat(context, appId);
    }
}
