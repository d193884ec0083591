package com.evsatro.runfast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushStandIn;
import cn.jpush.android.api.NotificationMessage;

import backend.BackendServer;
import com.alibaba.fastjson.JSON;
import com.evsatro.runfast.testing.Backend;
import com.evsatro.runfast.ui.flutter.MethodChannelConst;
import com.evsatro.runfast.ui.start.StartActivity;
import com.luck.picture.lib.config.SelectorConfig;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.yalantis.ucrop.UCrop;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host does: the backend stand-in serves, the real Application is created and
 * the launcher activity starts; prints what the screen shows (the visible texts of the view tree and
 * of any dialog on it, and the toasts shown). Steps given in -Dstart.steps, separated by ';', act on the
 * screen in turn: {@code click:<view id name or shown text>} (or a value of a wheel, which turns to it), {@code type:<view id name>=<text>} (the text
 * may be {@code $sms:<tel>} or {@code $captcha}: the code the backend stand-in last sent),
 * {@code back} (the back key as a phone presses it: the dialog on top, else the screen, takes its down and up),
 * {@code flutter:<method>=<JSON arguments>} (the Flutter module's call on the open MyFlutterActivity),
 * {@code drag:<lat>,<lng>} (the user drags the screen's map there),
 * {@code pick:<image file>} (the gallery's or camera's answer to the app's request for a picture),
 * {@code push:notify|open|message=<JSON extras>} (a push message delivered as JPush would).
 * A screen that finishes hands its result to the one under it, which shows again; when the last one finishes
 * the app has left. A screen started with FLAG_ACTIVITY_CLEAR_TASK destroys the screens from before.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.steps='...'
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private Activity current;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** Each screen the run opened, with the screen that started it and the intent it was started with. */
    private final Map<Activity, Object[]> openedBy = new HashMap<>();
    /** A request for a picture that the app sent outside itself: {activity, intent}, answered by pick:. */
    private Object[] pictureRequest;
    private final Map<MethodChannel, Integer> toModuleSeen = new HashMap<>();
    private int toastsSeen;
    /** The page that each WebView last loaded, once the host's web engine has read it. */
    private final Map<WebView, String> browsed = new HashMap<>();

    @Test
    public void start() {
        Backend.reset();
        // the host lets the app install its update package (AndPermission's bridge process doesn't run here)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // the user allows each permission the app asks for
        Application app = RuntimeEnvironment.getApplication();
        try {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        // the host plays the app's sounds (a media player that knows each of them)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        current = open(Robolectric.buildActivity(StartActivity.class));
        String screen = settle();
        print("start", screen);
        String steps = System.getProperty("start.steps", "");
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) continue;
            if (current == null) {
                System.out.println("== " + step.trim() + " -> not taken: the app has left");
                break;
            }
            act(step.trim());
            print(step.trim(), settle());
        }
        if (steps.isEmpty()) assertTrue(screen, screen.contains("同意"));
    }

    private void act(String step) {
        View root = top();
        if (step.equals("back")) {
            // the back key as a phone presses it: down and up go to the window on top (a dialog, else the screen)
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                root.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
            }
        } else if (step.startsWith("click:")) {
            View view = find(root, step.substring(6));
            if (view == null && dialog() instanceof android.app.AlertDialog) {
                for (int button : new int[] {Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_POSITIVE}) {
                    View b = ((android.app.AlertDialog) dialog()).getButton(button);
                    if (b != null && step.substring(6).contentEquals(((TextView) b).getText())) view = b;
                }
            }
            if (view == null) view = find(current.getWindow().getDecorView(), step.substring(6));
            if (view == null && turnWheel(root, step.substring(6))) return;
            if (view == null) throw new AssertionError("nothing to click: " + step);
            // a row of a list (an alert's items) is an item click of the list
            for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
                if (row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            view.performClick();
        } else if (step.startsWith("type:")) {
            String[] parts = step.substring(5).split("=", 2);
            String text = parts[1];
            if (text.startsWith("$sms:")) text = Backend.lastSms(text.substring(5));
            else if (text.equals("$captcha")) text = Backend.state().outbox.lastCaptcha();
            ((EditText) find(root, parts[0])).setText(text);
        } else if (step.startsWith("flutter:")) {
            String[] parts = step.substring(8).split("=", 2);
            callFromModule(parts[0], parts.length > 1 ? JSON.parse(parts[1]) : null);
        } else if (step.startsWith("pick:")) {
            pick(new File(step.substring(5)));
        } else if (step.startsWith("drag:")) {
            String[] point = step.substring(5).split(",");
            drag(current.getWindow().getDecorView(), Double.parseDouble(point[0]), Double.parseDouble(point[1]));
        } else if (step.startsWith("push:")) {
            String[] parts = step.substring(5).split("=", 2);
            push(parts[0], parts.length > 1 ? parts[1] : "{}");
        } else {
            throw new AssertionError("unknown step: " + step);
        }
    }

    /** Lets calls and timers finish for a moment, then follows an activity the screen started. */
    private String settle() {
        pass();
        browse();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null || !next.getComponent().getClassName().startsWith("com.evsatro.runfast.")) {
                // the system's or a library's screen (gallery, camera, dialler, browser, settings, a wallet)
                System.out.println("== opened outside the app: " + next);
                if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction()) || Intent.ACTION_PICK.equals(next.getAction())
                        || Intent.ACTION_GET_CONTENT.equals(next.getAction())) {
                    pictureRequest = new Object[] {current, next};
                } else {
                    // the user comes back from it to the app, and looks a while at what the app makes of it
                    controller(current).pause().resume();
                    for (int i = 0; i < 5; i++) pass();
                }
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                Activity parent = current;
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    // the task is cleared: its screens finish and are destroyed, the new one is the only one
                    for (ActivityController<? extends Activity> screen : screens) {
                        screen.get().finish();
                        screen.close();
                    }
                    screens.clear();
                    openedBy.clear();
                } else if (!parent.isFinishing()) {
                    controller(parent).pause().stop();
                }
                current = open(Robolectric.buildActivity(cls, next));
                if (screens.size() > 1) openedBy.put(current, new Object[] {parent, next});
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            pass();
        }
        // a screen that finished hands its result to the one under it, which shows again
        while (current.isFinishing() && screens.size() > 1) {
            Activity done = current;
            Object[] by = openedBy.remove(done);
            screens.remove(controller(done).pause().stop().destroy());
            current = screens.get(screens.size() - 1).get();
            if (by != null && by[0] == current) {
                try {
                    shadowOf(current).receiveResult((Intent) by[1], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without asking for a result
                }
            }
            controller(current).restart().resume();
            pass();
        }
        if (current.isFinishing()) {
            // the last screen finished: the app has left
            controller(current).close();
            screens.clear();
            current = null;
            List<String> texts = new ArrayList<>();
            toast(texts);
            texts.add("the app has left (no screen is left to act on)");
            return String.join("\n  ", texts);
        }
        // other screens that finished leave, as their host would destroy them
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing() && screen.get() != current) {
                screen.pause().stop().destroy();
                screens.remove(screen);
            }
        }
        for (String name : new String[] {MethodChannelConst.CHANNEL_NAME, MethodChannelConst.MODULE_CHANNEL_NAME}) {
            MethodChannel channel = MethodChannel.named(name);
            if (channel == null) continue;
            List<MethodCall> sent = channel.getInvokedCalls();
            for (int i = toModuleSeen.getOrDefault(channel, 0); i < sent.size(); i++) {
                System.out.println("== sent to the Flutter module: " + sent.get(i).method + " " + sent.get(i).arguments);
            }
            toModuleSeen.put(channel, sent.size());
        }
        List<String> texts = new ArrayList<>();
        toast(texts);
        collect(current.getWindow().getDecorView(), texts);
        Dialog dialog = dialog();
        if (dialog != null) {
            texts.add("-- dialog " + dialog.getClass().getSimpleName() + " --");
            int before = texts.size();
            collect(dialog.getWindow().getDecorView(), texts);
            if (texts.size() == before && dialog instanceof android.app.AlertDialog) {
                // the platform's alert keeps its texts out of the view tree here: read them from its shadow
                android.app.AlertDialog alert = (android.app.AlertDialog) dialog;
                texts.add(String.valueOf(shadowOf(alert).getTitle()));
                texts.add(String.valueOf(shadowOf(alert).getMessage()));
                for (int button : new int[] {Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_POSITIVE}) {
                    if (alert.getButton(button) != null) texts.add(alert.getButton(button).getText().toString());
                }
            }
        }
        return current.getClass().getSimpleName() + "\n  " + String.join("\n  ", texts);
    }

    private void toast(List<String> texts) {
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            texts.add("-- toast: " + ShadowToast.getTextOfLatestToast() + " --");
        }
    }

    /**
     * The host's web engine, for pages that the app loads into a WebView (shown or not): a page of the backend
     * stand-in that sends the browser on at once (meta refresh) hands that address to the WebView's client.
     */
    private void browse() {
        List<WebView> webViews = new ArrayList<>();
        webViews(current.getWindow().getDecorView(), webViews);
        if (dialog() != null) webViews(dialog().getWindow().getDecorView(), webViews);
        if (current instanceof FragmentActivity) fragmentWebViews(((FragmentActivity) current).getSupportFragmentManager(), webViews);
        for (WebView web : webViews) {
            String url = shadowOf(web).getLastLoadedUrl();
            if (url == null || url.equals(browsed.get(web)) || !url.startsWith(BackendServer.BASE_URL)) continue;
            browsed.put(web, url);
            try (InputStream in = new java.net.URL(url).openStream()) {
                Matcher next = Pattern.compile("http-equiv=\"refresh\" content=\"0;url=([^\"]+)\"")
                        .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (next.find() && shadowOf(web).getWebViewClient() != null
                        && !shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next.group(1))) web.loadUrl(next.group(1));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A wheel (NumberPicker) that has text among its values is turned to it, as the user's swipe would. */
    private static boolean turnWheel(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof NumberPicker && ((NumberPicker) view).getDisplayedValues() != null) {
            NumberPicker wheel = (NumberPicker) view;
            int index = Arrays.asList(wheel.getDisplayedValues()).indexOf(text);
            if (index < 0 || index > wheel.getMaxValue() - wheel.getMinValue()) return false;
            ReflectionHelpers.callInstanceMethod(NumberPicker.class, wheel, "setValueInternal",
                    ReflectionHelpers.ClassParameter.from(int.class, wheel.getMinValue() + index),
                    ReflectionHelpers.ClassParameter.from(boolean.class, true));
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (turnWheel(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The user drags the screen's map (AMap or Baidu) until lat,lng is at its centre. */
    private static boolean drag(View view, double lat, double lng) {
        if (view instanceof com.amap.api.maps.MapView) {
            ((com.amap.api.maps.MapView) view).getMap().dragTo(new com.amap.api.maps.model.LatLng(lat, lng));
            return true;
        }
        if (view instanceof com.baidu.mapapi.map.MapView) {
            ((com.baidu.mapapi.map.MapView) view).getMap().dragTo(new com.baidu.mapapi.model.LatLng(lat, lng));
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (drag(((ViewGroup) view).getChildAt(i), lat, lng)) return true;
            }
        }
        if (view == view.getRootView()) throw new AssertionError("no map to drag");
        return false;
    }

    private static void webViews(View view, List<WebView> found) {
        if (view instanceof WebView) found.add((WebView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) webViews(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** The WebViews that the screen's fragments hold without showing them (a pay page loaded out of sight). */
    private static void fragmentWebViews(FragmentManager manager, List<WebView> found) {
        for (Fragment fragment : manager.getFragments()) {
            for (Class<?> c = fragment.getClass(); c != Fragment.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!WebView.class.isAssignableFrom(field.getType())) continue;
                    field.setAccessible(true);
                    try {
                        if (field.get(fragment) != null && !found.contains(field.get(fragment))) found.add((WebView) field.get(fragment));
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            fragmentWebViews(fragment.getChildFragmentManager(), found);
        }
    }

    /** 1.5 s pass as on a phone: calls finish, and the screen's delayed work runs while it is still shown. */
    private static void pass() {
        long end = System.currentTimeMillis() + 1500;
        Backend.waitUntil(() -> System.currentTimeMillis() > end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private Activity open(ActivityController<? extends Activity> screen) {
        screens.add(screen);
        return screen.setup().get();
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get() == activity) return screen;
        }
        throw new AssertionError("not a screen of this run: " + activity);
    }

    /** The module's call on the open Flutter host: the app channel, else the module channel. */
    private void callFromModule(String method, Object arguments) {
        String answer = "notImplemented";
        for (String name : new String[] {MethodChannelConst.CHANNEL_NAME, MethodChannelConst.MODULE_CHANNEL_NAME}) {
            MethodChannel channel = MethodChannel.named(name);
            if (channel == null) continue;
            String[] reply = {null};
            channel.callFromModule(method, arguments, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    reply[0] = "success " + result;
                }

                @Override
                public void error(String code, String message, Object details) {
                    reply[0] = "error " + code + ": " + message;
                }

                @Override
                public void notImplemented() {
                    reply[0] = "notImplemented";
                }
            });
            Backend.waitUntil(() -> reply[0] != null);
            answer = reply[0];
            if (!answer.equals("notImplemented")) break;
        }
        System.out.println("== the module's call " + method + " answered: " + answer);
    }

    /**
     * Answers the app's last request for a picture as the gallery or camera would: the picture selector
     * (crop included, through its crop engine) hears the named file; a system intent gets it back as its
     * result (written to EXTRA_OUTPUT for a camera).
     */
    private void pick(File image) {
        if (!image.isFile()) throw new AssertionError("no such image: " + image);
        SelectorConfig config = SelectorProviders.getInstance().getSelectorConfig();
        if (config != null && config.onResultCallListener != null) {
            OnResultCallbackListener<LocalMedia> listener = config.onResultCallListener;
            config.onResultCallListener = null;
            ArrayList<LocalMedia> picked = new ArrayList<>();
            picked.add(LocalMedia.generateLocalMedia(current, image.getAbsolutePath()));
            if (config.cropFileEngine == null) {
                listener.onResult(picked);
                return;
            }
            CropResult crop = new CropResult(picked, listener);
            ((FragmentActivity) current).getSupportFragmentManager().beginTransaction().add(crop, "crop").commitNow();
            File out = new File(current.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            config.cropFileEngine.onStartCrop(crop, Uri.fromFile(image), Uri.fromFile(out), new ArrayList<>(), 69);
            return;
        }
        if (pictureRequest == null) throw new AssertionError("the app asked for no picture");
        Activity requester = (Activity) pictureRequest[0];
        Intent request = (Intent) pictureRequest[1];
        pictureRequest = null;
        Intent data = new Intent().setData(Uri.fromFile(image));
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            try (InputStream in = new FileInputStream(image);
                 OutputStream os = current.getContentResolver().openOutputStream(output)) {
                in.transferTo(os);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(requester).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** Takes the crop engine's result, as the picture selector does, and hands the cropped picture on. */
    public static class CropResult extends Fragment {
        private final ArrayList<LocalMedia> picked;
        private final OnResultCallbackListener<LocalMedia> listener;

        public CropResult(ArrayList<LocalMedia> picked, OnResultCallbackListener<LocalMedia> listener) {
            this.picked = picked;
            this.listener = listener;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                picked.get(0).setCutPath(((Uri) data.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)).getPath());
                listener.onResult(picked);
            } else {
                listener.onCancel();
            }
        }
    }

    /** A push message delivered as JPush would, to the receiver the manifest declares. */
    private void push(String kind, String extras) {
        Context app = RuntimeEnvironment.getApplication();
        if (kind.equals("message")) {
            CustomMessage message = new CustomMessage();
            message.messageId = String.valueOf(System.currentTimeMillis());
            message.message = JSON.parseObject(extras).getString("message");
            message.extra = extras;
            JPushStandIn.messageArrived(app, message);
            return;
        }
        NotificationMessage message = new NotificationMessage();
        message.msgId = String.valueOf(System.currentTimeMillis());
        message.notificationId = (int) (System.currentTimeMillis() % 100000);
        message.notificationTitle = JSON.parseObject(extras).getString("title");
        message.notificationContent = JSON.parseObject(extras).getString("content");
        message.notificationExtras = extras;
        if (kind.equals("open")) JPushStandIn.notificationOpened(app, message);
        else JPushStandIn.notificationArrived(app, message);
    }

    private Dialog dialog() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d.isShowing() && d.getOwnerActivity() != null && d.getOwnerActivity() != current) continue;
            if (d.isShowing()) return d;
        }
        return null;
    }

    private View top() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView();
    }

    private View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000
                && view.getResources().getResourceEntryName(view.getId()).equals(key)) return view;
        if (view instanceof TextView && !(view instanceof EditText) && key.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (text.length() > 0) texts.add(text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void print(String title, String screen) {
        System.out.println("== " + title + " -> " + screen);
    }
}
