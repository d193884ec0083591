// Stand-in for Aliyun SLS's PostLogResult (com.aliyun.sls.android.sdk.result): a successful post.
package com.aliyun.sls.android.sdk.result;

public class PostLogResult {
}
