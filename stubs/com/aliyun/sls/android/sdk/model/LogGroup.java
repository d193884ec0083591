// Stand-in for Aliyun SLS's LogGroup (com.aliyun.sls.android.sdk.model): logs with a topic and a
// source, serialised as the service's JSON body.
package com.aliyun.sls.android.sdk.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LogGroup {
    private final String mTopic;
    private final String mSource;
    private final List<Log> mContent = new ArrayList<>();

    public LogGroup(String topic, String source) {
        mTopic = topic;
        mSource = source;
    }

    public void PutLog(Log log) {
        mContent.add(log);
    }

    public String LogGroupToJsonString() {
        JSONObject json = new JSONObject(true);
        json.put("__topic__", mTopic);
        json.put("__source__", mSource);
        JSONArray logs = new JSONArray();
        for (Log log : mContent) logs.add(new JSONObject(log.GetContent()));
        json.put("__logs__", logs);
        return json.toJSONString();
    }
}
