/*
 * Robolectric tests of the application object's start-up wiring and its dialog behaviour. The
 * first test logs in through Backend. It then checks three things: the token held in
 * GlobalVariables was persisted to the "runfast" preferences, an image upload through
 * UploadImgModel succeeds with that session, and LitePal can save and count a LogEvent. The second
 * test resumes an activity, shows a dialog through the application, then pauses the activity and
 * checks that a second call opens no new dialog. Each test starts from Backend.reset().
 */
package com.evsatro.runfast.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evsatro.runfast.global.GlobalVariables;
import com.evsatro.runfast.image.Base64BitmapUtil;
import com.evsatro.runfast.image.imageUploader.UploadImgModel;
import com.evsatro.runfast.model.LogEvent;
import com.evsatro.runfast.network.HttpCallBack;
import com.evsatro.runfast.testing.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KeloopApplicationTest {

    private KeloopApplication app;

    @Before
    public void setUp() {
        Backend.reset();
        // This is the application Robolectric created for the run, cast to the app's own class.
        // The first test also checks that it is the same object the companion's instance holds.
        app = (KeloopApplication) RuntimeEnvironment.getApplication();
    }

    /** Before any screen: prefs, Retrofit, okhttputils with the token header, and LitePal are ready. */
    @Test
    public void startUpWiresPrefsNetworkAndDatabase() throws Exception {
        assertSame(app, KeloopApplication.Companion.getInstance());
        Backend.login("13800000001", "123456");
        // The login must have written its token through to the private preferences file, not only
        // into the in-memory GlobalVariables.
        assertEquals(GlobalVariables.INSTANCE.getToken(),
                app.getSharedPreferences("runfast", Context.MODE_PRIVATE).getString("token", ""));

        // the avatar upload goes through okhttputils, authorised by the same token
        File image = new File(app.getCacheDir(), "avatar.jpg");
        // A real 4x4 JPEG is written to the cache directory so the Base64 helper has a readable
        // image file to encode.
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The answer goes into an AtomicReference so the callback, on whatever thread it runs, can
        // hand it back to the test. A failure is stored with a prefix so it is recognisable in the
        // assertion message.
        AtomicReference<String> answer = new AtomicReference<>();
        new UploadImgModel().uploadImg("data:image/jpg;base64," + Base64BitmapUtil.imageToBase64(image.getPath()),
                new HttpCallBack() {
                    @Override
                    public void onSuccess(String url) {
                        answer.set(url);
                    }

                    @Override
                    public void onFailure(String msg) {
                        answer.set("failed: " + msg);
                    }
                });
        // Both callbacks set the reference, so the wait ends on success or failure alike.
        Backend.waitUntil(() -> answer.get() != null);
        // The answer itself is the assertion message, so a failure text or an unexpected URL is
        // shown when the check fails.
        assertTrue(answer.get(), answer.get().startsWith("http://127.0.0.1:18833/uploads/"));

        LogEvent event = new LogEvent();
        event.setEvent("onConnected\ttrue");
        event.save();
        // A count of exactly one expects the table to be empty before this save.
        assertEquals(1, LitePal.count(LogEvent.class));
    }

    /** showDialog (push event M6) opens over the screen in front, and not when none is. */
    @Test
    public void showDialogOpensOverTheResumedActivity() {
        // setup() drives the activity to the resumed state, so it is the screen in front when
        // showDialog is called.
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        app.showDialog("系统通知", "今晚22点停机维护");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's text is read from the standard android.R.id.message view.
        assertEquals("今晚22点停机维护", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Once paused, no activity is resumed, so the second call must open nothing; the latest
        // dialog staying the same object shows that.
        screen.pause();
        app.showDialog("系统通知", "第二条");
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
