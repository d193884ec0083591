package com.evsatro.runfast.network.okhttpUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Response;

/**
 * okhttputils 回调：整个返回体 {code, message, data} 解析为 fastjson 的 JSONObject，由调用方判断 code。
 * 返回体不是 JSON 对象时走 onError。
 */
public abstract class JSONCallBack extends Callback<JSONObject> {

    @Override
    public JSONObject parseNetworkResponse(Response response, int id) throws Exception {
        return JSON.parseObject(response.body().string());
    }
}
