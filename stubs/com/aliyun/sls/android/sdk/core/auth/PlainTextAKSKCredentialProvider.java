// Stand-in for Aliyun SLS's PlainTextAKSKCredentialProvider (com.aliyun.sls.android.sdk.core.auth):
// the access key pair; unused by the local stand-in, which signs nothing.
package com.aliyun.sls.android.sdk.core.auth;

public class PlainTextAKSKCredentialProvider {
    private final String accessKeyId;
    private final String accessKeySecret;

    public PlainTextAKSKCredentialProvider(String accessKeyId, String accessKeySecret) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }
}
