// Stand-in for the JPush SDK (cn.jpush), which can't be had here: the result of a tag/alias operation.
package cn.jpush.android.api;

/** The result of a tag or alias operation. */
public class JPushMessage {
}
