// Stand-in for okhttputils' RequestCall (com.zhy:okhttputils 2.6.x): one built request, run on
// OkHttpUtils' client by execute(callback).
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Request;

public class RequestCall {
    private final Request request;
    private Call call;

    public RequestCall(Request request) {
        this.request = request;
    }

    public int getId() {
        return 0;
    }

    public Call getCall() {
        return call;
    }

    /** onBefore runs at once on the caller's thread; the other callbacks on the main thread. */
    public void execute(Callback<?> callback) {
        call = OkHttpUtils.getInstance().getOkHttpClient().newCall(request);
        if (callback != null) callback.onBefore(request, getId());
        OkHttpUtils.getInstance().execute(this, callback);
    }

    public void cancel() {
        if (call != null) call.cancel();
    }
}
