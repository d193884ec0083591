package com.evsatro.runfast.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import com.alibaba.fastjson.JSON;
import com.evsatro.runfast.global.GlobalVariables;
import com.evsatro.runfast.model.LoginBean;
import com.evsatro.runfast.network.RetrofitWrap;
import com.evsatro.runfast.network.exception.NetErrorException;
import com.evsatro.runfast.utils.ToastUtils;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.State;

/**
 * Test harness: the backend stand-in started once per JVM and reseeded per test, the app's session cleared,
 * the codes the server "sent", a real login, and waiting on the main looper for asynchronous results.
 */
public final class Backend {
    private Backend() {
    }

    /** Starts the server (once) and reseeds it; clears the app's preferences and session. Call in @Before. */
    public static BackendServer reset() {
        BackendServer server = BackendServer.get();
        server.start();
        server.reset();
        GlobalVariables.INSTANCE.logout();
        GlobalVariables.INSTANCE.getCityItems().clear();
        GlobalVariables.INSTANCE.getCityNameItems().clear();
        GlobalVariables.INSTANCE.getAreaItems().clear();
        GlobalVariables.INSTANCE.getAreaNameItems().clear();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("runfast", Context.MODE_PRIVATE).edit().clear().commit();
        // a toast or tap of the previous test must not swallow this test's first one
        later();
        // screens of earlier tests stay registered on the event bus and would answer this test's events
        ReflectionHelpers.setStaticField(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        return server;
    }

    /** A while passes: ToastUtils shows no two toasts within 1 s, nor the picture selector takes two taps within 600 ms. */
    public static void later() {
        ReflectionHelpers.setStaticField(ToastUtils.class, "lastClickTime", 0L);
        ReflectionHelpers.setStaticField(com.luck.picture.lib.utils.DoubleUtils.class, "lastClickTime", 0L);
    }

    /** A tap on the picture selector made a while after its last one (its gate reads the app's clock). */
    public static void pictureTapLater() {
        later();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    public static BackendServer server() {
        return BackendServer.get();
    }

    public static State state() {
        return BackendServer.get().state();
    }

    /** The last SMS code sent to the number, or null. */
    public static String lastSms(String tel) {
        return state().outbox.lastSms(tel);
    }

    /** The code of the last image captcha drawn, or null. */
    public static String lastCaptcha() {
        return state().outbox.lastCaptcha();
    }

    /** Password login of a phone with one account; keeps token and merchant as LoginActivity does. */
    public static LoginBean login(String tel, String password) {
        return login(tel, password, null);
    }

    /** Password login; for a phone in several teams (208) the account of loginName is chosen. */
    public static LoginBean login(String tel, String password, String loginName) {
        Map<String, String> params = new HashMap<>();
        params.put("login_type", "1");
        params.put("tel", tel);
        params.put("password", password);
        params.put("login_lock", "1");
        LoginBean bean;
        try {
            bean = RetrofitWrap.Companion.getApi().newLogin(params).blockingFirst();
        } catch (RuntimeException wrapped) {
            // blockingFirst wraps the checked NetErrorException
            if (!(wrapped.getCause() instanceof NetErrorException)) throw wrapped;
            NetErrorException e = (NetErrorException) wrapped.getCause();
            if (e.getErrorCode() != 208 || loginName == null) throw wrapped;
            GlobalVariables.INSTANCE.setToken(JSON.parseObject(e.getResponse()).getJSONObject("data").getString("token"));
            bean = RetrofitWrap.Companion.getApi().chooseTeamLogin(tel, loginName, "1").blockingFirst();
        }
        GlobalVariables.INSTANCE.setToken(bean.getToken());
        GlobalVariables.INSTANCE.setMerchant(bean.getMerchant());
        return bean;
    }

    /** Idles the main looper until the condition holds (30 s at most: CI machines can be busy). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
