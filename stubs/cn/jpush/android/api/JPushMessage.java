// Stand-in for JPush's JPushMessage (cn.jpush.android.api): the result of an alias or tag
// operation (errorCode 0 = success).
package cn.jpush.android.api;

import java.io.Serializable;
public class JPushMessage implements Serializable {
    int sequence;
    int errorCode;
    String alias;

    public int getSequence() {
        return sequence;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public String toString() {
        return "JPushMessage{sequence=" + sequence + ", errorCode=" + errorCode + ", alias='" + alias
                + "'}";
    }
}
