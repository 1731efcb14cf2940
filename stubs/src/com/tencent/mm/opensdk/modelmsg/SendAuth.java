// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), which can't be had here: sign-in authorization.
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/** Asks WeChat to authorize the app; the answer carries a one-time code the app's backend exchanges. */
public final class SendAuth {
    private SendAuth() {
    }

    /** The authorization request: the scope asked for and the app's state for it, which the answer carries back. */
    public static class Req extends BaseReq {
        public String scope;
        public String state;

        public Req() {
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }
    }

    /** The authorization answer: the code when errCode is ERR_OK, and the request's state. */
    public static class Resp extends BaseResp {
        public String code;
        public String state;

        public Resp() {
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }
    }
}
