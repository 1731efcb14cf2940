// Stand-in for the JPush SDK (cn.jpush), which can't be had here: the result of a push command.
package cn.jpush.android.api;

/** The result of a push command; 0 is success. */
public class CmdMessage {
    public int errorCode;
}
