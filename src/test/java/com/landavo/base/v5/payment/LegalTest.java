/*
 * Opens LegalActivity, clicks one of its rows and examines the intent that row starts. For web
 * pages, shownUrl builds the target activity from that intent and reads the URL its WebView last
 * loaded. The terms row needs a backend reply, so those tests wait for either a start or an alert.
 * SatssActivity is checked on its own: one tap on yes must set both flags and finish with
 * RESULT_OK.
 */
package com.landavo.base.v5.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.landavo.api.client.BccApiClient;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.legal.LegalActivity;
import com.landavo.base.v5.activity.legal.PrivatePolicyActivity;
import com.landavo.base.v5.activity.legal.SatssActivity;
import com.landavo.base.v5.activity.payment.TermsAndConditionsActivity;
import com.landavo.base.v5.global.BundleKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The legal screen of the drawer and the pages it opens; the SATSS question of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LegalTest extends BackendScreenTest {

    /**
     * The bound compiles only for subclasses of PrivatePolicyActivity, and
     * TermsAndConditionsActivity is one of them. The component is checked before the page is
     * built, so an intent for another screen fails at that point. The title must equal the
     * WEB_VIEW_TITLE extra. The return value is the shadow WebView's last loaded URL, which is
     * null if nothing was loaded.
     */
    private static <T extends PrivatePolicyActivity> String shownUrl(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T page = Robolectric.buildActivity(screen, intent).setup().get();
        assertEquals(intent.getStringExtra(BundleKey.WEB_VIEW_TITLE.key), page.getSupportActionBar().getTitle());
        return shadowOf((WebView) page.findViewById(R.id.web_page_view)).getLastLoadedUrl();
    }

    @Test
    public void privacyPolicyOpensItsPage() {
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
        assertEquals(legal.getString(R.string.act_legal_title), legal.getSupportActionBar().getTitle());
        legal.findViewById(R.id.act_legal_legal_container).performClick();
        Intent page = shadowOf(legal).getNextStartedActivity();
        assertEquals("Privacy Policy", page.getStringExtra(BundleKey.WEB_VIEW_TITLE.key));
        // The expected URL is read from the app's string resource, so the test follows whatever
        // that resource holds.
        assertEquals(legal.getString(R.string.act_private_policy_url), shownUrl(PrivatePolicyActivity.class, page));
    }

    @Test
    public void termsOpenThePageTheServerNames() {
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
        legal.findViewById(R.id.act_legal_tnc_container).performClick();
        // The terms intent appears only after the backend replies. peek leaves it in the queue for
        // the next line.
        until(() -> shadowOf(legal).peekNextStartedActivity() != null);
        Intent page = shadowOf(legal).getNextStartedActivity();
        // getLongExtra falls back to 0 and getBooleanExtra to true, so a missing extra fails each
        // check rather than passing it.
        assertEquals(3L, page.getLongExtra(BundleKey.TXN_ID.key, 0));
        assertFalse(page.getBooleanExtra(BundleKey.WEB_VIEW_SHOW_MENU.key, true));
        assertEquals("https://www.example.com/terms-and-conditions", shownUrl(TermsAndConditionsActivity.class, page));
    }

    @Test
    public void termsThatCannotBeFetchedShowAnError() {
        // url is a public static field on the PRODUCTION1 option. It is pointed at an address the
        // test expects to refuse connections, so the terms fetch fails.
        BccApiClient.BccApiServerOption.PRODUCTION1.url = "http://127.0.0.1:1/";
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
        legal.findViewById(R.id.act_legal_tnc_container).performClick();
        until(() -> shownAlert() != null);
        assertEquals("Something went wrong. Please try again later.", alertText(shownAlert()));
        // After the error, no page is started.
        assertNull(shadowOf(legal).getNextStartedActivity());
    }

    @Test
    public void theSatssAnswerIsKeptAndLetsTheBookingGoOn() {
        SatssActivity satss = Robolectric.buildActivity(SatssActivity.class).setup().get();
        satss.findViewById(R.id.act_satss_yes).performClick();
        // A single tap on yes is expected to set both the asked flag and the answer flag.
        assertTrue(prefs.isSATSSAsked());
        assertTrue(prefs.isSATSSUser());
        assertEquals(Activity.RESULT_OK, shadowOf(satss).getResultCode());
        assertTrue(satss.isFinishing());
    }
}
