/*
 * Network-layer tests against Backend. They cover the Retrofit api reached through RetrofitWrap,
 * the HandlerErrorGsonConverterFactory response converter and ApiSubscriber's error mapping. They
 * also cover the headers on each call, session storage in GlobalVariables and
 * SharedPreferenceUtil, the push alias and image upload. Most tests log in first, then make a real
 * getInfo call through fetchInfo, which waits until a Result holds either a Merchant or a
 * NetErrorException. forget clears one static GlobalVariables field by reflection to mimic a fresh
 * process, so later reads must come from stored preferences. convert feeds a string straight to
 * the converter, with no request made.
 */
package com.evsatro.runfast.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSONObject;
import com.evsatro.runfast.R;
import com.evsatro.runfast.global.GlobalVariables;
import com.evsatro.runfast.image.imageUploader.UploadImgModel;
import com.evsatro.runfast.model.EmptyData;
import com.evsatro.runfast.model.LoginBean;
import com.evsatro.runfast.model.Merchant;
import com.evsatro.runfast.network.convert.HandlerErrorGsonConverterFactory;
import com.evsatro.runfast.network.exception.NetErrorException;
import com.evsatro.runfast.network.observers.ApiSubscriber;
import com.evsatro.runfast.push.PushHelper;
import com.evsatro.runfast.storage.SharedPreferenceUtil;
import com.evsatro.runfast.testing.Backend;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.Request;
import cn.jpush.android.api.JPushStandIn;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Before
    public void setUp() {
        Backend.reset();
    }

    /** Merchant info through Api, the converter and ApiSubscriber, authorised by the login's token. */
    @Test
    public void getInfoGivesTheLoggedInMerchant() {
        Backend.login("13800000001", "123456");
        // get rethrows any NetErrorException as an AssertionError, so a failed call fails here
        // with the server's message.
        Merchant m = fetchInfo().get();
        assertEquals("川味小馆", m.getMerchant_name());
        assertEquals("蜀道跑腿", m.getTeam().getTeam_name());
    }

    @Test
    public void converterUnwrapsDataAndTurnsOtherAnswersIntoNetErrorException() throws Exception {
        // fastjson keeps numbers as written; a null data still gives a value (RxJava takes no null)
        JSONObject o = (JSONObject) convert(JSONObject.class, "{\"code\":200,\"message\":\"\",\"data\":{\"count\":0}}");
        // Data is unwrapped from the code-200 envelope, and getString reads the number back as the
        // text 0.
        assertEquals("0", o.getString("count"));
        // A null data with a list type still converts to a list, here of size 0, rather than to
        // null.
        assertEquals(0, ((List<?>) convert(new TypeToken<List<EmptyData>>() {}.getType(), "{\"code\":200,\"data\":null}")).size());

        // Code 207 becomes a NetErrorException carrying that code, the message field and the whole
        // raw body.
        String body = "{\"code\":207,\"message\":\"请输入图形验证码\",\"data\":null}";
        NetErrorException e = assertThrows(NetErrorException.class, () -> convert(Merchant.class, body));
        assertEquals(207, e.getErrorCode());
        assertEquals("请输入图形验证码", e.getMessage());
        assertEquals(body, e.getResponse());

        // A body that is not JSON at all is refused too, with error code 0 and the raw text kept
        // as the response.
        String html = "<h2 class=\"center\">用户协议</h2><p>条款</p>";
        e = assertThrows(NetErrorException.class, () -> convert(String.class, html));
        assertEquals(0, e.getErrorCode());
        assertEquals(html, e.getResponse());
    }

    @Test
    public void apiSubscriberMapsErrorsToCodesWithReadableMessages() {
        List<NetErrorException> failed = new ArrayList<>();
        ApiSubscriber<Object> subscriber = new ApiSubscriber<Object>() {
            @Override
            protected void onSuccess(Object res) {
            }

            @Override
            protected void onFail(NetErrorException error) {
                failed.add(error);
            }
        };
        // Each throwable goes to onError in turn, and codes holds the expected result at the same
        // index. An unknown host maps to 1, a JSON syntax error to 0, a timeout to 6 and a refused
        // connection to 7. Any other exception maps to -99, and a NetErrorException keeps its own
        // 213.
        Throwable[] errors = {new UnknownHostException("h"), new JsonSyntaxException("j"), new SocketTimeoutException(),
                new ConnectException(), new IllegalStateException("x"), new NetErrorException("储备金不足", 213, "{\"code\":213}")};
        for (Throwable t : errors) subscriber.onError(t);
        int[] codes = {1, 0, 6, 7, -99, 213};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], failed.get(i).getErrorCode());
            assertFalse(failed.get(i).getMessage().isEmpty());
        }
        // A NetErrorException passes through with its own message and response unchanged.
        assertEquals("储备金不足", failed.get(5).getMessage());
        assertEquals("{\"code\":213}", failed.get(5).getResponse());
    }

    /** After a restart only the stored token is left; HeaderInterceptor sends it with the app's headers. */
    @Test
    public void headersCarryTheStoredTokenAndAppInfo() throws Exception {
        // This login's merchant differs from the first account's, so the name check shows the call
        // was authorised by this login's token.
        LoginBean bean = Backend.login("13800000002", "654321", "lanmei_jx");
        // Only the in-memory token is cleared, so the interceptor has to find the stored one for
        // the call to be authorised.
        forget("token");
        assertEquals("蓝莓甜品(宽窄店)", fetchInfo().get().getMerchant_name());
        Request req = Backend.server().lastRequest;
        Application app = RuntimeEnvironment.getApplication();
        // The token goes out with a Bearer prefix. The other headers are fixed values, the package
        // name and the oem string resource.
        assertEquals("Bearer " + bean.getToken(), req.header("Authorization"));
        assertEquals("Android", req.header("Device"));
        assertEquals("8.3.3", req.header("Version"));
        assertEquals(app.getPackageName(), req.header("PackageName"));
        assertEquals(app.getString(R.string.oem), req.header("OEM"));
        assertEquals("grey_a", req.header("CanaryKeloopApp"));
    }

    @Test
    public void sessionIsWrittenThroughAndRestoredAfterRestart() throws Exception {
        LoginBean bean = Backend.login("13800000001", "123456");
        // Setting storeId must persist it, since the in-memory field is cleared next and the
        // getter is still expected to return 12.
        GlobalVariables.INSTANCE.setStoreId("12");
        forget("token");
        forget("storeId");
        forget("merchant");
        // The token and storeId getters still return their values with the fields cleared.
        // Merchant does not: it stays null until init() reloads it.
        assertEquals(bean.getToken(), GlobalVariables.INSTANCE.getToken());
        assertEquals("12", GlobalVariables.INSTANCE.getStoreId());
        assertNull(GlobalVariables.INSTANCE.getMerchant());
        GlobalVariables.INSTANCE.init();
        assertEquals(bean.getMerchant(), GlobalVariables.INSTANCE.getMerchant());

        // logout must clear the stored token and merchant; both read back as empty strings
        // afterwards.
        GlobalVariables.INSTANCE.logout();
        assertEquals("", SharedPreferenceUtil.getString("token"));
        assertEquals("", SharedPreferenceUtil.getString("merchant"));
    }

    @Test
    public void expiredTokenLogsOutAndOpensLoginOnANewTask() {
        Backend.login("13800000001", "123456");
        // Dropping the server's sessions makes the still-held token invalid, so getInfo is
        // answered with 401.
        Backend.state().sessions.clear();
        NetErrorException e = fetchInfo().getError();
        // A 401 clears the session in memory and starts LoginActivity with
        // FLAG_ACTIVITY_CLEAR_TASK, so no screen of the old session stays on the back stack.
        assertEquals(401, e.getErrorCode());
        assertEquals("", GlobalVariables.INSTANCE.getToken());
        assertNull(GlobalVariables.INSTANCE.getMerchant());
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("com.evsatro.runfast.ui.login.LoginActivity", next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** The push alias is the merchant's first topic; it is kept and handed to the push service. */
    @Test
    public void pushAliasComesFromTheMerchantTopics() {
        Backend.login("13800000001", "123456");
        // The push service is marked connected before setTags. The test waits until the alias is
        // stored, then checks that the push side received the same value.
        JPushStandIn.setConnected(RuntimeEnvironment.getApplication(), true);
        PushHelper.INSTANCE.setTags();
        Backend.waitUntil(() -> "merchant_1".equals(SharedPreferenceUtil.getString("alias")));
        assertEquals("merchant_1", JPushStandIn.getAlias());
    }

    /** An avatar goes up as a data URI and is served back at the URL the server answers; a bad one is refused. */
    @Test
    public void uploadedImageIsServedAtTheReturnedUrl() throws Exception {
        Backend.login("13800000001", "123456");
        // A short byte array starting like a PNG header. The server must hand back exactly these
        // bytes.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        AtomicReference<String> url = new AtomicReference<>();
        AtomicReference<String> failure = new AtomicReference<>();
        HttpCallBack callBack = new HttpCallBack() {
            @Override
            public void onSuccess(String u) {
                url.set(u);
            }

            @Override
            public void onFailure(String msg) {
                failure.set(msg);
            }
        };
        new UploadImgModel().uploadImg("data:image/png;base64," + Base64.getEncoder().encodeToString(png), callBack);
        // Waiting on either reference lets a failed upload end the wait; url.get() would then be
        // null and the download below would fail.
        Backend.waitUntil(() -> url.get() != null || failure.get() != null);
        // A fresh OkHttpClient with none of the app's headers fetches the returned URL, so the
        // image must be reachable without a token.
        try (okhttp3.Response r = new OkHttpClient().newCall(new okhttp3.Request.Builder().url(url.get()).build()).execute()) {
            assertArrayEquals(png, r.body().bytes());
        }
        // A data URI with an empty payload must be refused through onFailure with the format-error
        // message.
        new UploadImgModel().uploadImg("data:image/jpg;base64,", callBack);
        Backend.waitUntil(() -> failure.get() != null);
        assertEquals("图片格式错误", failure.get());
    }

    /** A second init moves api to its base URL: the proxy of the first is not kept. */
    @Test
    public void aSecondInitServesApiFromTheNewBaseUrl() {
        Backend.login("13800000001", "123456");
        // Nothing listens at the new base URL, so the call fails with code 7, the code
        // ApiSubscriber gives a ConnectException.
        RetrofitWrap.Companion.init("http://127.0.0.1:9/");
        try {
            assertEquals(7, fetchInfo().getError().getErrorCode()); // no connection
        } finally {
            // The finally block restores the configured base URL so the last assertion here, and
            // later tests, reach Backend again.
            RetrofitWrap.Companion.init(RuntimeEnvironment.getApplication().getString(R.string.base_url));
        }
        // Success after the second init shows getApi uses the newest base URL rather than a proxy
        // kept from the first init.
        assertEquals("川味小馆", fetchInfo().get().getMerchant_name());
    }

    /** getInfo as the app makes it: io thread, result on the main thread. */
    private static Result<Merchant> fetchInfo() {
        Result<Merchant> result = new Result<>();
        RetrofitWrap.Companion.getApi().getInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<Merchant>() {
                    @Override
                    protected void onSuccess(Merchant res) {
                        result.value.set(res);
                    }

                    @Override
                    protected void onFail(NetErrorException error) {
                        result.error.set(error);
                    }
                });
        // The wait ends once either reference is set; each subscriber callback sets only its own.
        Backend.waitUntil(() -> result.value.get() != null || result.error.get() != null);
        return result;
    }

    /**
     * Holds the outcome of one call. get fails the test on an error, and getError asserts that no
     * value arrived.
     */
    private static final class Result<T> {
        final AtomicReference<T> value = new AtomicReference<>();
        final AtomicReference<NetErrorException> error = new AtomicReference<>();

        T get() {
            // The NetErrorException stays as the cause, so the failure shows both the server's
            // message and the original error.
            if (error.get() != null) throw new AssertionError(error.get().getMessage(), error.get());
            return value.get();
        }

        NetErrorException getError() {
            assertNull(value.get());
            return error.get();
        }
    }

    private static Object convert(Type type, String body) throws Exception {
        // This Retrofit instance is only an argument to responseBodyConverter; no request goes
        // through it.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://127.0.0.1/").build();
        Converter<ResponseBody, ?> c = HandlerErrorGsonConverterFactory.create()
                .responseBodyConverter(type, new java.lang.annotation.Annotation[0], retrofit);
        // The body is labelled application/json whatever it holds, so the HTML case tests the
        // content rather than the media type.
        return c.convert(ResponseBody.create(MediaType.get("application/json"), body));
    }

    /** Clears a GlobalVariables field in memory only, as a new process starts with it. */
    private static void forget(String field) throws Exception {
        // The field is static, so set takes null as its target. merchant is cleared to null and
        // the string fields to an empty string.
        Field f = GlobalVariables.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, field.equals("merchant") ? null : "");
    }
}
