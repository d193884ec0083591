/*
 * Follows the launch screen's branches: consent dialogs on a first start, then a route to login or
 * to the main screen depending on the stored agreement flag and the stored login. start builds a
 * fresh StartActivity on each call. dialog waits until a fragment with the given tag is attached,
 * because the dialogs can appear only after a request answers. Each test begins from a reseeded
 * backend.
 */
package com.evsatro.runfast.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.evsatro.runfast.global.GlobalVariables;
import com.evsatro.runfast.global.SPConst;
import com.evsatro.runfast.storage.SharedPreferenceUtil;
import com.evsatro.runfast.testing.Backend;
import com.evsatro.runfast.ui.dialog.AgreementDialog;
import com.evsatro.runfast.ui.dialog.SimpleDialog;
import com.evsatro.runfast.ui.login.LoginActivity;
import com.evsatro.runfast.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void setUp() {
        Backend.reset();
    }

    private static StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static Fragment dialog(StartActivity a, String tag) {
        // Returns the fragment found once the wait succeeds. It is looked up again because
        // waitUntil only reports that the condition became true.
        Backend.waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** J1: the first start asks consent to the fetched agreements; declining asks again, agreeing opens login. */
    @Test
    public void firstStartAsksConsentThenOpensLogin() {
        StartActivity a = start();
        AgreementDialog agreement = (AgreementDialog) dialog(a, "AgreementDialog");
        assertTrue(agreement.getBinding().tvContent.getText().toString().contains("《隐私政策》"));
        // Declining does not finish the screen; it shows a SimpleDialog offering "去同意".
        agreement.getBinding().tvNegative.performClick();
        // "去同意" brings the consent back, still leading on to the next screen
        ((SimpleDialog) dialog(a, "SimpleDialog")).getBinding().tvPositive.performClick();
        // The tag is reused, so the test waits for an AgreementDialog instance other than the one
        // that was declined before reading it again.
        Backend.waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("AgreementDialog") != agreement);
        // The consent flag is still false at this point; only the positive button below sets it.
        assertFalse(SharedPreferenceUtil.getBoolean(SPConst.SHOW_AGREEMENT, false));
        ((AgreementDialog) dialog(a, "AgreementDialog")).getBinding().tvPositive.performClick();

        assertTrue(SharedPreferenceUtil.getBoolean(SPConst.SHOW_AGREEMENT, false));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // After consent it starts login and finishes itself.
        assertTrue(a.isFinishing());
    }

    /** J1: after consent, a stored login opens the main screen; a token without a merchant (208, reset) does not. */
    @Test
    public void storedLoginOpensMain() {
        SharedPreferenceUtil.putBoolean(SPConst.SHOW_AGREEMENT, true);
        // A token with no merchant behind it still routes to login.
        GlobalVariables.INSTANCE.setToken("token-left-by-208");
        assertEquals(LoginActivity.class.getName(), next(start()));
        Backend.login("13800000001", "123456");
        assertEquals(MainActivity.class.getName(), next(start()));
    }

    /** J8: a stored login whose token the server has dropped ends, from the main screen, on the login screen. */
    @Test
    public void expiredLoginGoesBackToLogin() {
        SharedPreferenceUtil.putBoolean(SPConst.SHOW_AGREEMENT, true);
        Backend.login("13800000001", "123456");
        // Clearing the sessions makes the server stop accepting the token that is still stored.
        Backend.state().sessions.clear();
        // The main screen is built from the intent StartActivity started, so the stored login does
        // reach it first.
        Robolectric.buildActivity(MainActivity.class, shadowOf(start()).getNextStartedActivity()).setup();
        Application app = RuntimeEnvironment.getApplication();
        Backend.waitUntil(() -> {
            // The redirect to login is read from the application's shadow rather than from an
            // activity's.
            Intent i = shadowOf(app).getNextStartedActivity();
            return i != null && i.getComponent() != null && LoginActivity.class.getName().equals(i.getComponent().getClassName());
        });
        // Ending the expired login clears the token to an empty string and drops the merchant.
        assertEquals("", GlobalVariables.INSTANCE.getToken());
        assertNull(GlobalVariables.INSTANCE.getMerchant());
    }

    private static String next(StartActivity a) {
        // Assumes an activity was started; with none, getComponent is called on null and the test
        // fails with a NullPointerException.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i.getComponent().getClassName();
    }
}
