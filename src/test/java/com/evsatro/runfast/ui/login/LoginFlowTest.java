/*
 * Runs the login screen, the team choice and the password reset the way a user would, against the
 * Backend fake. Each test checks what the screens show, which activity comes next, and the session
 * that results. Tests open their activity with Robolectric, fill fields through type and click
 * views found by v. Errors are checked with clickExpectingToast and navigation with waitForNext.
 * assertLoggedIntoMain checks the end state: MainActivity started with from_login, the global
 * merchant's team id, and that the stored token belongs to that merchant in the Backend's
 * accounts. setUp clears the Backend and stores SHOW_AGREEMENT as true before any activity is
 * built.
 */
package com.evsatro.runfast.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsatro.runfast.R;
import com.evsatro.runfast.global.GlobalVariables;
import com.evsatro.runfast.global.SPConst;
import com.evsatro.runfast.model.Merchant;
import com.evsatro.runfast.storage.SharedPreferenceUtil;
import com.evsatro.runfast.testing.Backend;
import com.evsatro.runfast.ui.chooseTeam.ChooseTeamActivity;
import com.evsatro.runfast.ui.dialog.MultiTeamDialog;
import com.evsatro.runfast.ui.main.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J2-J6: password and SMS login with their checks and error codes, the team choice and the password reset. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    @Before
    public void setUp() {
        Backend.reset();
        // The preference is written before each test builds its activity, so it is already in
        // place when the screen starts.
        SharedPreferenceUtil.putBoolean(SPConst.SHOW_AGREEMENT, true);
    }

    /**
     * v and type both look views up in this activity; the reset test points it at
     * ResetPasswordActivity so the same helpers work there.
     */
    private Activity a;

    private void open() {
        // setup() runs create, start and resume, so the views exist and listeners are attached
        // when open returns.
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * The cast to T is unchecked and decided by the caller; a wrong type fails where the view is
     * used. The result is null when the current layout has no such id, which the reset test waits
     * on.
     */
    private <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    private void type(int id, String text) {
        // An explicit type argument is needed because nothing in the call lets T be inferred as
        // TextView.
        this.<TextView>v(id).setText(text);
    }

    /** Clicks and waits for the toast it should give (ToastUtils drops a toast within 1 s of the last). */
    private void clickExpectingToast(int id, String toast) throws Exception {
        Backend.later();
        // Clearing the toast record keeps an earlier toast with the same text from satisfying the
        // wait.
        ShadowToast.reset();
        v(id).performClick();
        Backend.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Intent waitForNext(Activity activity) {
        // peek waits without consuming the start; getNextStartedActivity then takes it, so the
        // next call sees only later starts.
        Backend.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertLoggedIntoMain(Intent next, String teamId) {
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default of false makes a missing extra fail the check.
        assertTrue(next.getBooleanExtra("from_login", false));
        Merchant m = GlobalVariables.INSTANCE.getMerchant();
        assertEquals(teamId, m.getTeam().getTeam_id());
        // The token the app keeps must map to a Backend account whose merchant_id equals the
        // global merchant's, so the session is checked on the server side too.
        assertEquals(m.getMerchant_id(), Backend.state().accountOf(GlobalVariables.INSTANCE.getToken()).get("merchant_id"));
    }

    private static void layout(RecyclerView rv) {
        // An unattached RecyclerView has no size and creates no rows under Robolectric. Laying it
        // out at 1080x1920 makes findViewHolderForAdapterPosition return the visible rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
    }

    /** J2 with its checks: empty fields keep the button off, no consent stops, a wrong password is told. */
    @Test
    public void passwordLogin() throws Exception {
        open();
        type(R.id.et_tel, "13800000001");
        // With only the phone filled the button stays disabled.
        assertFalse(v(R.id.btn_login).isEnabled());
        type(R.id.et_password, "000000");
        // Both fields filled is enough to enable the button; the password is not checked yet.
        assertTrue(v(R.id.btn_login).isEnabled());
        clickExpectingToast(R.id.btn_login, "需阅读并同意《用户协议》和《隐私协议》");
        assertEquals(View.VISIBLE, v(R.id.tvReadAgreement).getVisibility());

        // This click gives consent, so the next attempt reaches the server and fails on the
        // password instead.
        v(R.id.ll_agreement).performClick();
        clickExpectingToast(R.id.btn_login, "账号或密码错误");
        // A failed login starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());

        type(R.id.et_password, "123456");
        v(R.id.btn_login).performClick();
        assertLoggedIntoMain(waitForNext(a), "1");
        // After a successful login the screen finishes itself.
        assertTrue(a.isFinishing());
    }

    /** J4: the second wrong password (207) shows the image captcha; a tap or a failure draws a new one. */
    @Test
    public void captchaAfterRepeatedWrongPassword() throws Exception {
        open();
        v(R.id.ll_agreement).performClick();
        type(R.id.et_tel, "13800000001");
        type(R.id.et_password, "000000");
        clickExpectingToast(R.id.btn_login, "账号或密码错误");
        // A single wrong password does not yet show the captcha row.
        assertEquals(View.GONE, v(R.id.rl_image_code).getVisibility());
        ImageView image = v(R.id.iv_verify_image);
        // The image before any captcha is held by reference (it may be null), so the wait below
        // only needs a different object.
        Drawable none = image.getDrawable();
        clickExpectingToast(R.id.btn_login, "密码错误次数过多，请输入图形验证码");
        assertEquals(View.VISIBLE, v(R.id.rl_image_code).getVisibility());
        Backend.waitUntil(() -> image.getDrawable() != none);
        assertFalse("the image code is required now", v(R.id.btn_login).isEnabled());

        Drawable first = image.getDrawable();
        image.performClick();
        Backend.waitUntil(() -> image.getDrawable() != first);
        type(R.id.et_password, "123456");
        type(R.id.et_image_code, "x");
        Drawable second = image.getDrawable();
        // The password is now right but the code is wrong, so the captcha check fails first and a
        // new image is drawn.
        clickExpectingToast(R.id.btn_login, "请输入正确的图形验证码");
        Backend.waitUntil(() -> image.getDrawable() != second);
        // Three captchas were issued: one when the row appeared, one on the tap, one after the
        // wrong code.
        assertEquals(3, Backend.state().outbox.captchas.size());

        // lastCaptcha gives the answer of the newest captcha, the one now shown.
        type(R.id.et_image_code, Backend.lastCaptcha());
        v(R.id.btn_login).performClick();
        assertLoggedIntoMain(waitForNext(a), "1");
    }

    /** J3: an unknown phone in code mode shows the team phone row, gets a signed SMS code with a 60 s wait, and registers. */
    @Test
    public void smsCodeLoginRegistersUnderTheTeam() throws Exception {
        open();
        type(R.id.et_tel, "13900009999");
        // The team phone row appears only after a request for this unknown phone, so it is waited
        // for.
        v(R.id.ll_code_login).performClick();
        Backend.waitUntil(() -> v(R.id.rl_team_tel).getVisibility() == View.VISIBLE);
        clickExpectingToast(R.id.tv_send_code, "短信验证码已下发到您的手机，请注意查收");
        TextView send = v(R.id.tv_send_code);
        // The button turns into a countdown starting at 60 s.
        assertEquals("重新获取 60s", send.getText().toString());
        // A second click inside the countdown is refused with a toast and sends nothing.
        clickExpectingToast(R.id.tv_send_code, "还需60秒才能发送短信验证码");
        // Moves the main looper 61 s, one past the countdown, so the button text returns to its
        // plain form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新获取", send.getText().toString());
        // Only one SMS was sent; the refused click added none.
        assertEquals(1, Backend.state().outbox.sms.size());

        type(R.id.et_code, Backend.lastSms("13900009999"));
        // This team phone decides the team; the login below lands in team "2".
        type(R.id.et_team_tel, "02885550002");
        v(R.id.ll_agreement).performClick();
        v(R.id.btn_login).performClick();
        assertLoggedIntoMain(waitForNext(a), "2");
        assertEquals("13900009999", GlobalVariables.INSTANCE.getMerchant().getTel());
    }

    /** J5: a phone in several teams (208) goes to ChooseTeamActivity, whose choice logs into that team. */
    @Test
    public void severalTeamsChooseOne() {
        open();
        v(R.id.ll_agreement).performClick();
        type(R.id.et_tel, "13800000002");
        type(R.id.et_password, "654321");
        // This account is in several teams, so the click is expected to lead to the choice screen
        // rather than to a toast.
        v(R.id.btn_login).performClick();
        Intent choose = waitForNext(a);
        assertEquals(ChooseTeamActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals("13800000002", choose.getStringExtra("tel"));
        // A password login passes login_type "1" to the choice screen.
        assertEquals("1", choose.getStringExtra("login_type"));
        assertNull("the 208 token is no login", Backend.state().accountOf(GlobalVariables.INSTANCE.getToken()));

        // The choice screen is built with the captured intent, so it receives the tel and
        // login_type extras checked above.
        ChooseTeamActivity c = Robolectric.buildActivity(ChooseTeamActivity.class, choose).setup().get();
        RecyclerView rv = c.findViewById(R.id.recycler_view);
        // The adapter is set only once the teams have loaded.
        Backend.waitUntil(() -> rv.getAdapter() != null);
        layout(rv);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Position 1 is the second team, the one whose name is checked next.
        View second = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("锦绣同城", ((TextView) second.findViewById(R.id.tv_name)).getText().toString());
        second.performClick();
        // The next start is read from the choice screen, not from the login screen.
        assertLoggedIntoMain(waitForNext(c), "2");
    }

    /** J6: phone and login name (MultiTeamDialog), SMS code, new password; the new password then logs in. */
    @Test
    public void resetPasswordInThreeSteps() throws Exception {
        ResetPasswordActivity r = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        // Pointing a at the reset screen lets v and type work on it.
        a = r;
        type(R.id.et_tel, "13800000002");
        v(R.id.btn_find_login_name).performClick();
        // The dialog is a child fragment of the fragment in fl_content, so it is looked up in that
        // fragment's child manager.
        androidx.fragment.app.FragmentManager fm = r.getSupportFragmentManager().findFragmentById(R.id.fl_content).getChildFragmentManager();
        // Both the dialog and its list's adapter must exist before a row can be laid out and
        // clicked.
        Backend.waitUntil(() -> !fm.getFragments().isEmpty()
                && ((MultiTeamDialog) fm.getFragments().get(0)).getBinding().recyclerView.getAdapter() != null);
        RecyclerView teams = ((MultiTeamDialog) fm.getFragments().get(0)).getBinding().recyclerView;
        layout(teams);
        // Choosing the first team fills in its login name.
        teams.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("lanmei_sd", this.<TextView>v(R.id.et_login_name).getText().toString());

        v(R.id.btn_next).performClick();
        // v returns null until the next step's layout holds pin_view, so this waits for the step
        // to change.
        Backend.waitUntil(() -> v(R.id.pin_view) != null);
        assertEquals("验证码已发送至 13800000002@lanmei_sd", this.<TextView>v(R.id.tv_tel).getText().toString());
        // Typing the whole code into the pin view moves on by itself; no button is clicked.
        type(R.id.pin_view, Backend.lastSms("13800000002"));
        Backend.waitUntil(() -> v(R.id.et_password_again) != null);

        type(R.id.et_password, "abc123");
        type(R.id.et_password_again, "abc124");
        clickExpectingToast(R.id.btn_confirm, "两次输入的密码不一致");
        type(R.id.et_password_again, "abc123");
        v(R.id.btn_confirm).performClick();
        // The reset screen finishes once the new password is accepted.
        Backend.waitUntil(r::isFinishing);

        // only the account of that login name changed
        assertEquals("2", Backend.login("13800000002", "abc123").getMerchant().getMerchant_id());
        assertEquals("3", Backend.login("13800000002", "654321").getMerchant().getMerchant_id());
    }
}
