// Stand-in for okhttputils' GetBuilder (com.zhy:okhttputils 2.6.x): a GET with its parameters in
// the query string.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {
    @Override
    public RequestCall build() {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) throw new IllegalArgumentException("url is invalid: " + url);
        HttpUrl.Builder u = parsed.newBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) u.addQueryParameter(e.getKey(), e.getValue());
        Request.Builder b = new Request.Builder().url(u.build()).tag(tag).get();
        for (Map.Entry<String, String> e : headers.entrySet()) b.addHeader(e.getKey(), e.getValue());
        return new RequestCall(b.build());
    }
}
