// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), which can't be had here: a request to WeChat.
package com.tencent.mm.opensdk.modelbase;

/** A request the app sends to WeChat; its type is one of ConstantsAPI's commands. */
public abstract class BaseReq {
    /** The command this request carries. */
    public abstract int getType();
}
