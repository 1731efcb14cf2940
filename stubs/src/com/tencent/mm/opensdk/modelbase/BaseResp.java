// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), which can't be had here: WeChat's answer.
package com.tencent.mm.opensdk.modelbase;

/** WeChat's answer to a request: a result code, an optional text and the command it answers. */
public abstract class BaseResp {
    /** Result codes. */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
        int ERR_BAN = -6;
    }

    public int errCode;
    public String errStr;

    /** The command this response answers. */
    public abstract int getType();
}
