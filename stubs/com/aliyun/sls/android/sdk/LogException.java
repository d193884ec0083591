// Stand-in for Aliyun SLS's LogException (com.aliyun.sls.android.sdk): a failed post, with the
// service's error code and message.
package com.aliyun.sls.android.sdk;

public class LogException extends Exception {
    private final String errorCode;
    private final String errorMessage;

    public LogException(String code, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = code;
        this.errorMessage = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
