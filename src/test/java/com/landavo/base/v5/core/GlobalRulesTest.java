/*
 * Checks, under Robolectric, a few app-wide rules. These are Utilities.isSameAddress on addresses
 * built by one helper, Utilities.getBccApiHeader after SharedPreferencesHelper has stored a user,
 * a suburb and a sign-in method, CabUtils.compare on version strings, and the secondary hint and
 * next-focus wiring of CustomEditText and CustomEdit_Referral. The tests share no fields: the
 * header test writes preferences through the application context, and the field tests build their
 * views in a context wrapped with the app theme.
 */
package com.landavo.base.v5.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.newmodels.getaddress.GeoPoint;
import com.landavo.api.newmodels.getaddress.Place;
import com.landavo.api.newmodels.getaddress.Street;
import com.landavo.api.newmodels.getaddress.Suburb;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.BccUserV2;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.SignInMethod;
import com.landavo.base.v5.global.Utilities;
import com.landavo.base.v5.lib.SharedPreferencesHelper;
import com.landavo.base.v5.util.CabUtils;
import com.landavo.base.v5.widget.CustomEditText;
import com.landavo.base.v5.widget.CustomEdit_Referral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the screens and tasks rest on: which addresses are the same, what every request tells the
 * server about its caller, which app version is newer, and what the input fields set up from code
 * or from their attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalRulesTest {

    /**
     * Builds an address where only the coordinates, place id, suburb id, street id and number
     * vary; the unit is always empty, so it never differs between the two addresses in any
     * assertion.
     */
    private static BccAddress address(double latitude, double longitude, long placeId, int suburbId, long streetId, String number) {
        BccAddress address = new BccAddress();
        address.geoPoint = new GeoPoint(latitude, longitude);
        address.place = new Place();
        address.place.id = placeId;
        address.suburb = new Suburb();
        address.suburb.id = suburbId;
        address.street = new Street();
        address.street.id = streetId;
        address.number = number;
        address.unit = "";
        return address;
    }

    @Test
    public void addressesAreTheSameByPositionPlaceOrStreetAddress() {
        // The latitudes differ only in the sixth decimal (0.000003 degrees) while suburb, street
        // and number all differ and place is 0, so the pair can only match by position.
        assertTrue(Utilities.isSameAddress(address(-37.815224, 144.9631, 0, 3000, 1, "1"), address(-37.815221, 144.9631, 0, 3001, 2, "2")));
        // These points are about 0.01 degrees apart and street and number differ, so the shared
        // non-zero place id 77 is what makes them equal.
        assertTrue(Utilities.isSameAddress(address(-37.81, 144.96, 77, 3000, 1, "1"), address(-37.82, 144.97, 77, 3001, 2, "2")));
        // Same suburb and street but a different number, distant points and place 0: nothing
        // matches, so the addresses differ.
        assertFalse(Utilities.isSameAddress(address(-37.81, 144.96, 0, 3000, 1, "1"), address(-37.82, 144.97, 0, 3000, 1, "2")));
        // Suburb ids above 127 are distinct Integer objects: they must still compare by value.
        assertTrue(Utilities.isSameAddress(address(-37.81, 144.96, 0, 3141, 9, "12"), address(-37.82, 144.97, 0, 3141, 9, "12")));
        // A null first address gives false rather than an exception.
        assertFalse(Utilities.isSameAddress(null, address(-37.81, 144.96, 0, 3000, 1, "1")));
    }

    @Test
    public void theRequestHeaderCarriesTheSignedInCredentialsAndState() {
        // The helper and getBccApiHeader both read preferences through the same application
        // context, so what is stored here is what the header sees.
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesHelper prefs = new SharedPreferencesHelper(context);
        BccUserV2 user = new BccUserV2();
        user.contactEmail = "ann@example.com";
        user.password = "secret1";
        prefs.setLoggedInUserV2(user);
        BccAddress suburb = address(-37.8, 144.9, 0, 3000, 1, "1");
        suburb.suburb.state = "VIC";
        prefs.setSuburbDetails(suburb);

        // With no sign-in method stored, the header takes the stored user's contact email and
        // password as credentials and the state from the stored suburb.
        BccApiHeader header = Utilities.getBccApiHeader(context);
        assertEquals("ann@example.com", header.username);
        assertEquals("secret1", header.password);
        assertEquals("VIC", header.state);
        // The expected app version is a fixed string and must match the build's version name.
        assertEquals("5.3.1", header.appVersion);

        // Once a Google sign-in and its secret token are stored, the header sends the method's
        // value as username and the token as password instead of the email and password.
        prefs.setSignInMethod(SignInMethod.GOOGLE);
        prefs.setSignInSecretToken("token-1");
        header = Utilities.getBccApiHeader(context);
        assertEquals(SignInMethod.GOOGLE.value, header.username);
        assertEquals("token-1", header.password);
    }

    @Test
    public void versionsCompareByNumberPartByPart() {
        // Compared part by part as numbers, 10 beats 9 in the second part; a plain string compare
        // would put 5.10 before 5.9.
        assertTrue(CabUtils.compare("5.10", "5.9") > 0);
        // Equal shared parts plus an extra third part make the longer version the newer one.
        assertTrue(CabUtils.compare("5.3", "5.3.1") < 0);
        assertEquals(0, CabUtils.compare("5.3.1", "5.3.1"));
    }

    /**
     * Wraps the application in R.style.AppTheme so the fields' layouts inflate with the app's
     * theme attributes.
     */
    private static Context themed() {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    @Test
    public void inputFieldsMadeInCodeHaveTheirViews() {
        // Built with only a context and no attribute set, the field must still create its inner
        // views so the secondary hint can be set and read back.
        CustomEditText field = new CustomEditText(themed());
        field.setSecondaryHintText("Required");
        assertEquals("Required", field.getSecondaryHintText().toString());

        CustomEdit_Referral referral = new CustomEdit_Referral(themed());
        referral.setSecondaryHintText("Optional");
        assertEquals("Optional", referral.getSecondaryHintText().toString());
    }

    @Test
    public void inputFieldsPassTheirNextFocusForwardTargetToTheInnerField() {
        // An attribute set carrying only nextFocusForward, pointing at edit_text_tick.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.nextFocusForward, "@id/edit_text_tick").build();
        CustomEditText field = new CustomEditText(themed(), attrs);
        // The attribute given to the outer view must end up on its inner editText, where keyboard
        // focus actually moves.
        assertEquals(R.id.edit_text_tick, field.editText.getNextFocusForwardId());

        CustomEdit_Referral referral = new CustomEdit_Referral(themed(), attrs);
        // The referral field's inner field is reached through its TextInputLayout.
        TextInputLayout layout = referral.findViewById(R.id.edit_text_input_layout_referral);
        assertEquals(R.id.edit_text_tick, layout.getEditText().getNextFocusForwardId());
    }
}
