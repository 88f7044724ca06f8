// Part of the stand-in for the app's backend server (see BackendStandIn.java).
package com.landavo.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Part of the backend stand-in (see BackendStandIn): the calls of one group of the app's tasks.
 * Sign-in, terms and conditions, settings, country codes, app version, mobile numbers and their
 * verification codes (the SMS gateway is the stand-in: codes go to backend.sentCodes), and the
 * payment calls of a booking (the Braintree token is made here).
 */
class UserCalls implements BackendStandIn.Calls {

    private static final long TNC_ID = 3;
    private static final String TNC_URL = "https://www.example.com/terms-and-conditions";
    private static final String APP_STORE_URL = "https://play.google.com/store/apps/details?id=com.landavo.base.v5";

    /** Region, dialling code, and the national digits of a mobile number there. */
    private static final String[][] COUNTRIES = {
            {"AU", "61", "4\\d{8}"},
            {"NZ", "64", "2\\d{7,9}"},
            {"GB", "44", "7\\d{9}"},
            {"IE", "353", "8\\d{8}"},
            {"US", "1", "[2-9]\\d{9}"},
            {"CA", "1", "[2-9]\\d{9}"},
            {"DO", "1", "8[024]9\\d{7}"},
            {"SG", "65", "[89]\\d{7}"},
            {"IN", "91", "[6-9]\\d{9}"},
            {"CN", "86", "1\\d{10}"},
    };

    private static final List<String> SIGNED_IN_CALLS = Arrays.asList("PUT user/terms-and-conditions/agreement",
            "GET user/settings", "PUT user/v2/accounts/name", "GET payment/kount/client-token", "PUT payment/bookings/card");

    /** The terms and conditions each user has agreed to, by user id. */
    private final Map<Long, Long> agreedTnc = new HashMap<>();
    private final Random random = new Random();

    @Override
    public BackendStandIn.Reply serve(BackendStandIn backend, BackendStandIn.Request request) {
        String call = request.method + " " + request.path;
        BackendStandIn.Account account = request.account;
        JsonObject body = request.body;
        if (account == null && SIGNED_IN_CALLS.contains(call)) {
            return BackendStandIn.error(401, "Invalid username or password.");
        }
        switch (call) {
            case "POST user/v2/sign-in": {
                BackendStandIn.Account user = backend.account(BackendStandIn.str(body, "email"));
                if (user == null || !user.password.equals(BackendStandIn.str(body, "password"))) {
                    return BackendStandIn.error(401, "Username or password incorrect.");
                }
                return backend.ok(backend.user(user));
            }
            case "POST user/v2/sign-in/google":
            case "POST user/v2/sign-in/facebook": {
                BackendStandIn.Account user = backend.account(BackendStandIn.str(claims(BackendStandIn.str(body, "token")), "email"));
                if (user == null) {
                    return BackendStandIn.error(404, "No account uses this email address.");
                }
                return backend.ok(backend.user(user));
            }
            case "PUT user/v2/accounts/name":
                account.firstName = BackendStandIn.str(body, "firstName");
                account.lastName = BackendStandIn.str(body, "lastName");
                return backend.ok(backend.user(account));
            case "GET user/app-version/android": {
                JsonObject version = new JsonObject();
                version.addProperty("latestAppVersion", backend.latestAppVersion);
                version.addProperty("appStoreUrl", APP_STORE_URL);
                return backend.ok(version);
            }
            case "GET user/terms-and-conditions": {
                JsonObject tnc = new JsonObject();
                tnc.addProperty("tncId", TNC_ID);
                tnc.addProperty("tncUrl", TNC_URL);
                tnc.addProperty("agreed", account != null && Long.valueOf(TNC_ID).equals(agreedTnc.get(account.userId)));
                return backend.ok(tnc);
            }
            case "PUT user/terms-and-conditions/agreement":
                if (body.get("tncId").getAsLong() != TNC_ID) {
                    return BackendStandIn.error(400, "These terms and conditions are no longer in force.");
                }
                agreedTnc.put(account.userId, TNC_ID);
                return backend.ok(new JsonObject());
            case "GET user/settings": {
                JsonArray settings = new JsonArray();
                for (Map.Entry<String, String> entry : account.settings.entrySet()) {
                    JsonObject setting = new JsonObject();
                    setting.addProperty("type", entry.getKey());
                    setting.addProperty("value", entry.getValue());
                    settings.add(setting);
                }
                return backend.ok(settings);
            }
            case "GET user/country-codes": {
                JsonArray countries = new JsonArray();
                for (String[] country : COUNTRIES) {
                    JsonObject countryCode = new JsonObject();
                    countryCode.addProperty("countryCode", country[1]);
                    countryCode.addProperty("twoLetterISORegionName", country[0]);
                    countries.add(countryCode);
                }
                return backend.ok(countries);
            }
            case "GET user/v2/phone-numbers/validation": {
                String region = request.query.get("twoLetterRegionName");
                String mobile = mobile(region, request.query.get("phoneNumber"));
                JsonObject phoneNumber = new JsonObject();
                phoneNumber.addProperty("isValidMobileNumber", mobile != null);
                phoneNumber.addProperty("twoLetterISORegionName", region.toUpperCase());
                if (mobile != null) {
                    phoneNumber.addProperty("nationalNumber", mobile.substring(country(region)[1].length() + 1));
                    phoneNumber.addProperty("intlFormat", mobile);
                }
                return backend.ok(phoneNumber);
            }
            case "POST user/v2/phone-verification": {
                String mobile = mobile(BackendStandIn.str(body, "twoLetterRegionName"), BackendStandIn.str(body, "phoneNumber"));
                if (mobile == null) {
                    return BackendStandIn.error(400, "Please enter a valid mobile number.");
                }
                backend.sentCodes.put(mobile, String.format("%04d", random.nextInt(10000)));
                return backend.ok(new JsonObject());
            }
            case "POST user/v2/phone-verification/check": {
                String region = BackendStandIn.str(body, "twoLetterRegionName");
                String mobile = mobile(region, BackendStandIn.str(body, "phoneNumber"));
                String code = mobile == null ? null : backend.sentCodes.get(mobile);
                if (code == null || !code.equals(BackendStandIn.str(body, "verificationCode"))) {
                    return BackendStandIn.error(400, "The verification code is incorrect.");
                }
                if (account != null) {
                    account.phone = mobile;
                    account.region = region.toUpperCase();
                    account.phoneVerified = true;
                }
                return backend.ok(new JsonObject());
            }
            case "GET payment/kount/client-token": {
                JsonObject authorization = new JsonObject();
                authorization.addProperty("customerId", request.query.getOrDefault("customerId", String.valueOf(account.userId)));
                authorization.addProperty("authorizationFingerprint", UUID.randomUUID().toString());
                JsonObject token = new JsonObject();
                token.addProperty("clientToken", Base64.getEncoder().encodeToString(authorization.toString().getBytes(StandardCharsets.UTF_8)));
                return backend.ok(token);
            }
            case "PUT payment/bookings/card":
                return payBookingWith(backend, account, body);
            default:
                return null;
        }
    }

    /** "Cash", or one of the account's cards, pays for one of its bookings from now on. */
    private static BackendStandIn.Reply payBookingWith(BackendStandIn backend, BackendStandIn.Account account, JsonObject body) {
        String cardId = BackendStandIn.str(body, "cardId");
        JsonObject booking = null;
        for (JsonObject each : account.bookings) {
            if (BackendStandIn.str(each, "bookingID").equals(BackendStandIn.str(body, "bookingId"))) {
                booking = each;
            }
        }
        if (booking == null) {
            return BackendStandIn.error(404, "No such booking.");
        }
        boolean cash = "Cash".equals(cardId);
        boolean ownCard = false;
        for (JsonObject card : account.cards) {
            ownCard |= BackendStandIn.str(card, "cardId").equals(cardId);
        }
        if (!cash && !ownCard) {
            return BackendStandIn.error(404, "No such card.");
        }
        booking.addProperty("paymentCardId", cash ? "" : cardId);
        booking.addProperty("deviceData", BackendStandIn.str(body, "deviceData"));
        return backend.ok(new JsonObject());
    }

    private static String[] country(String region) {
        for (String[] country : COUNTRIES) {
            if (country[0].equalsIgnoreCase(region)) {
                return country;
            }
        }
        return null;
    }

    /**
     * The number in international form ("+61412345678") when it is a mobile number of the region,
     * given in local ("0412 345 678") or international form, where a trunk 0 after the country code
     * ("+61 0412 345 678") is read as the same number; null otherwise.
     */
    static String mobile(String region, String number) {
        String[] country = country(region);
        if (country == null || number == null) {
            return null;
        }
        String digits = number.replaceAll("[\\s()-]", "");
        String national = (digits.startsWith("+" + country[1]) ? digits.substring(country[1].length() + 1) : digits).replaceFirst("^0", "");
        return national.matches(country[2]) ? "+" + country[1] + national : null;
    }

    /**
     * The claims of a provider's identity token (a JWT). The provider can't be reached from here, so
     * its signature is not checked.
     */
    private static JsonObject claims(String token) {
        String payload = token.split("\\.")[1];
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
