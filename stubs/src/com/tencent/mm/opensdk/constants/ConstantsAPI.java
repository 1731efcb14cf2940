// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), which can't be had here: command types.
package com.tencent.mm.opensdk.constants;

/** Command types carried by requests and responses. */
public final class ConstantsAPI {
    /** Sign-in authorization (SendAuth). */
    public static final int COMMAND_SENDAUTH = 1;

    private ConstantsAPI() {
    }
}
