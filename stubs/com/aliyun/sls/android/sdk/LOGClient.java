// Stand-in for Aliyun SLS's LOGClient (com.aliyun.sls.android.sdk, aliyun-log-android-sdk 2.x):
// the service can't be reached here, so a posted log group is kept locally: appended as one JSON
// line to <files dir>/sls/<project>/<logstore>.log, then the callback is told on a worker thread.
package com.aliyun.sls.android.sdk;

import android.content.Context;

import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LOGClient {
    private final File dir;
    private final String endpoint;
    private final ExecutorService executor;

    /**
     * The credentials are ignored, and endpoint only appears in a debug line, whereas the SLS SDK
     * signs each post with the keys and sends it to that endpoint.
     */
    public LOGClient(Context context, String endpoint, PlainTextAKSKCredentialProvider credentialProvider,
                     ClientConfiguration conf) {
        this.dir = new File(context.getFilesDir(), "sls");
        this.endpoint = endpoint;
        this.executor = Executors.newFixedThreadPool(Math.max(1, conf.getMaxConcurrentRequest()), r -> {
            Thread t = new Thread(r, "sls-post");
            t.setDaemon(true);
            return t;
        });
    }

    public void asyncPostLog(final PostLogRequest request,
                             final CompletedCallback<PostLogRequest, PostLogResult> completedCallback) throws LogException {
        if (request == null || request.mProject == null || request.mLogStoreName == null || request.mLogGroup == null) {
            throw new LogException("InvalidParameter", "project, logstore and log group are required", null);
        }
        executor.execute(() -> {
            File file = new File(new File(dir, request.mProject), request.mLogStoreName + ".log");
            try {
                File parent = file.getParentFile();
                if (!parent.exists() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
                synchronized (LOGClient.class) {
                    try (FileOutputStream out = new FileOutputStream(file, true)) {
                        out.write((request.mLogGroup.LogGroupToJsonString() + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
                SLSLog.logD("log group kept for " + endpoint + " in " + file);
                if (completedCallback != null) completedCallback.onSuccess(request, new PostLogResult());
            } catch (IOException e) {
                if (completedCallback != null) {
                    completedCallback.onFailure(request, new LogException("LocalWriteError", e.getMessage(), e));
                }
            }
        });
    }
}
