// Stand-in for the maker's device library (com.keloop.device.utils.OtherUtils): a stable id for
// this device: its ANDROID_ID, or else a random id made once and kept in the library's prefs.
package com.keloop.device.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class OtherUtils {
    @SuppressLint("HardwareIds")
    public static String getDeviceid() throws Exception {
        Context app = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id) && !"9774d56d682e549c".equals(id)) return id; // that one is shared by many devices
        SharedPreferences prefs = app.getSharedPreferences("keloop_device", Context.MODE_PRIVATE);
        id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
