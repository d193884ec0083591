// Stand-in for okhttputils' OkHttpRequestBuilder (com.zhy:okhttputils 2.6.x): url, tag, headers
// and parameters of a request before build().
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> {
    protected String url;
    protected Object tag;
    protected final Map<String, String> headers = new LinkedHashMap<>();
    protected final Map<String, String> params = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T url(String url) {
        this.url = url;
        return self();
    }

    public T tag(Object tag) {
        this.tag = tag;
        return self();
    }

    public T addHeader(String key, String value) {
        headers.put(key, value);
        return self();
    }

    /** A null value is left out of the request. */
    public T addParams(String key, String value) {
        if (value != null) params.put(key, value);
        return self();
    }

    /**
     * The map is copied and entries with a null value are dropped. okhttputils keeps the caller's
     * map object itself, so later changes to that map reach the request there but not here.
     */
    public T params(Map<String, String> params) {
        this.params.clear();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) addParams(e.getKey(), e.getValue());
        }
        return self();
    }

    public abstract RequestCall build();
}
