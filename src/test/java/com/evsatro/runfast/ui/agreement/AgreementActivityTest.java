/*
 * Checks that AgreementActivity loads the agreement HTML into its WebView, chosen by the intent's
 * type and id, and that LoginActivity's consent link starts it. The page helper builds the
 * activity, waits for the WebView's data load, checks the heading against the title extra and
 * returns the loaded HTML. Cases cover the link's type 2, a page picked by id, and type 9, whose
 * text must carry no h2 heading.
 */
package com.evsatro.runfast.ui.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.evsatro.runfast.R;
import com.evsatro.runfast.global.SPConst;
import com.evsatro.runfast.storage.SharedPreferenceUtil;
import com.evsatro.runfast.testing.Backend;
import com.evsatro.runfast.ui.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** J7: the consent link opens the agreement by type; a page by id; type 9 loses its heading. */
@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {

    @Before
    public void setUp() {
        Backend.reset();
        // Stored before LoginActivity is built, so the login screen finds the preference already
        // set.
        SharedPreferenceUtil.putBoolean(SPConst.SHOW_AGREEMENT, true);
    }

    private static String page(Intent intent) {
        AgreementActivity a = Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.webview));
        // The agreement text arrives from the server asynchronously, so the helper waits until the
        // WebView has been given data.
        Backend.waitUntil(() -> web.getLastLoadDataWithBaseURL() != null);
        // The title shown must be the one passed in the intent's title extra.
        assertEquals(intent.getStringExtra("title"), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        return web.getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void agreementPagesByTypeAndId() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView consent = login.findViewById(R.id.tv_agreement);
        ClickableSpan[] links = ((Spanned) consent.getText()).getSpans(0, consent.length(), ClickableSpan.class);
        // The first ClickableSpan's onClick is called directly, since performClick on the TextView
        // would not reach a span.
        links[0].onClick(consent);
        Intent user = shadowOf(login).getNextStartedActivity();
        // The consent link passes the type as the string "2".
        assertEquals("2", user.getStringExtra("type"));
        assertTrue(page(user).contains("<p>欢迎使用本商户端"));

        // Type 5 together with id 5 selects one page by its id.
        String custom = page(new Intent().putExtra("type", "5").putExtra("id", "5").putExtra("title", "锦绣同城商户服务协议"));
        assertTrue(custom.contains("锦绣同城为商户提供同城配送服务"));

        String rules = page(new Intent().putExtra("type", "9").putExtra("title", "计价规则说明"));
        // Type 9 is loaded without an id, and its text must contain no h2 heading.
        assertFalse(rules.contains("<h2"));
        assertTrue(rules.contains("基础价3公里内起送"));
    }
}
