/*
 * Sends analytics events to Firebase Analytics or the Kochava tracker, and keeps per-scope
 * parameter maps that callers fill step by step before logging. The static side holds event names
 * and parameter keys and values as public strings, logs screens and events, and maps elapsed times
 * onto fixed text buckets for use as parameter values. The instance side is a map from scope to a
 * key/value map: setValue, setIntegerValue and trackAttemptCountForEvent create a scope on first
 * use, and logParameters returns a copy of a scope that can be passed to logEventWithName. The
 * static methods never read or write the instance map.
 */
package com.landavo.base.v5.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.kochava.base.Tracker;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AppEventLogger {

    /**
     * Chooses the backend for one logEventWithName call; the list overload sends the same event to
     * several.
     */
    public enum LogProvider{
        logProviderFirebase,
        logProviderKochava,
    }

    /**
     * Event names, passed as the first argument of logEventWithName.
     */
    public static String kEventPaymentAdditional = "payment_additional";
    public static String kEventPaymentSkip = "payment_skip";
    public static String kEventPaymentAdd = "payment_add";
    public static String kEventPaymentChoice = "payment_choice";
    public static String kEventPaymentChoiceCredit = "add_a_credit_card";
    public static String kEventPaymentChoiceGPay = "use_google_pay";

    public static String kEventChangePaymentMethod = "change_payment_method";
    public static String kEventCardRegistration = "card_registration";

    public static String kEventAlreadyHaveAccount = "already_have_account";
    public static String kEventCreateAccount      = "create_account";
    public static String kEventWinPage            = "win_page";
    public static String kEventEmailBookingDetails= "email_booking_details";
    public static String kEventRateDriver         = "rate_driver";
    public static String kEventCreateBookingReminder = "create_booking_reminder";
    public static String kEventRegistrationComplete  = "registration_complete";
    public static String kEventCallDriver            =  "call_driver";
    public static String kEventCancelBooking         = "cancel_booking";
    public static String kEventChangeCarType         = "change_car_type";
    public static String kEventAutoSignIn            = "auto_sign_in";
    public static String kEventHomePageDisplay       = "home_page_display";
    public static String kEventSignIn                = "sign_in";
    public static String kEventSignOut               = "sign_out";
    public static String kEventSignUpStart           = "signup_start";
    public static String kEventSignUpFinish          = "signup_finish";
    public static String kEventLoginStart            = "login_start";
    public static String kEventLoginFinish           = "login_finish";
    public static String kEventVerifyMobileNumber    = "verify_mobile";
    public static String kEventResendCode            = "resend_code";
    public static String kEventForgotPassword        = "forgot_password";
    public static String kEventResetPassword         = "reset_password";
    public static String kEventMakeBooking           = "make_booking";
    public static String kEventFareEstimate          = "fare_estimate";
    public static String kEventVerificationCodeTime  = "verification_code_time";
    public static String kEventJobAccepted                      =   "job_accepted";
    public static String kEventNoJob                            =   "no_job";
    public static String kEventJobRecall                        =   "job_recall";
    public static String kEventPickedUp                         =   "picked_up";
    public static String kEventWrongPickup                      =   "wrong_pickup";
    public static String kEventAttemptWrongPickup               =   "attempt_wrong_pickup";
    public static String kEventAndroidWidgetUpdate              =   "android_widget_update";
    public static String kEventRatePlayStore                    =   "rate_play_store";
    public static String kEventAttemptCancelBooking             =   "attempt_booking_cancel";
    public static String kEventAttemptChangePaymentMethod       =   "attempt_change_payment_method";
    public static String kEventAttemptRemovePaymentCard         =   "attempt_remove_payment_card";
    public static String kScreenView                            =   "screen_view";
    public static String kEventReferralCodeEntered              =   "referral_code_entered";
    public static String kEventTaxiSubsidyScheme                =   "taxi_subsidy_scheme";
    public static String kEventWhatisNew                        =   "what_is_new";
    public static String kEventWhatisNew_now                    =   "do_it_now";
    public static String kEventWhatisNew_later                  =   "do_it_later";
    public static String kEventRemovePaymentCard                =   "remove_payment_card";

    /**
     * Parameter keys for the per-scope maps and event parameter maps; kAttemptCount is the key
     * that trackAttemptCountForEvent writes.
     */
    public static String kCardType                              =   "card_type";
    public static String kCardClass                             =   "card_class";
    public static String kCode                                  =   "code";
    public static String kDescription                           =   "description";
    public static String kFailReason                            =   "fail_reason";
    public static String kRatePlayStoreSelected                 =   "rate_play_store_selected";
    public static String kBookingStatus                         =   "booking_status";
    public static String kPaymentMethod                         =   "payment_method";
    public static String kMethod                                =   "method";
    public static String kSource                                =   "source";
    public static String kType                                  =   "type";
    public static String kScanCard                              =   "scan_card";
    public static String kBookWithDestinationAddress            =   "book_with_destination_address";
    public static String kSuccess                               =   "success";
    public static String kAttemptCount                          =   "attempt_count";
    public static String kVerifyReason                          =   "verify_reason";
    public static String kTime                                  =   "time";
    /**
     * Parameter values; vTrue and vFalse carry booleans as the strings "1" and "0" because every
     * parameter value is a String.
     */
    public static String vPaymentChoice                         =   "payment_choice";
    public static String vPaymentAddScreen                      =   "payment_add";
    public static String vCardPayment                           =   "card_payment";
    public static String vCashPayment                           =   "cash_payment";
    public static String vMobilePhoneEntryScreen                =   "mobile_phone_entry";
    public static String vMobilePhoneVerificationScreen         =   "mobile_phone_verification";
    public static String vForgotPasswordScreen                  =   "forgot_password";
    public static String vProfileSignUpDetailsScreen            =   "profile_signup_details";
    public static String vProfileSignUpConfirmationScreen       =   "profile_signup_confirmation";
    public static String vSignUpLoginScreen                     =   "signup_login";
    public static String vLoginScreen                           =   "login";
    public static String vPaymentConfirmationScreen             =   "payment_confirmation";
    public static String vFailReasonServerError                 =   "server_error";
    public static String vScanned                               =   "scanned";
    public static String vManual                                =   "manual";
    public static String vTrue                                  =   "1";
    public static String vFalse                                 =   "0";

    /**
     * The outer key is a caller-chosen scope and the inner map holds that scope's parameters;
     * scopes are created on first write and never removed, only single keys are.
     */
    private HashMap<String , HashMap<String,String>> parameters;

    public AppEventLogger () {
        this.parameters = new HashMap<String,HashMap<String,String>>();
    }

    static public void logScreen(Activity activity, String screenName, String screenClassOverride){
        // Passes straight through to Firebase; screenClassOverride may be null, which is what the
        // two-argument overload sends.
        CabsApplication.getFirebaseAnalytics().setCurrentScreen(activity, screenName, screenClassOverride);
    }

    static public void logScreen(Activity activity, String screenName){
        // For the app's own activities a screen is logged at most once per activity instance: the
        // flag is set before logging and is not cleared here, so later calls return early even
        // with a different name. Other activities are logged on every call.
        if (activity instanceof CabsAppCompatActivity) {
            CabsAppCompatActivity cabsActivity = (CabsAppCompatActivity) activity;
            if (cabsActivity.screenLogged) {
                return;
            } else {
                cabsActivity.screenLogged = true;
            }
        }
        logScreen(activity, screenName, null);
    }

    /**
     * provider must not be null, because switching on a null enum throws NullPointerException. A
     * null eventParameters sends the event with no parameters.
     */
    static public void logEventWithName(String eventName, HashMap<String,String> eventParameters, LogProvider provider) {
        Tracker.Event event;

        switch (provider) {

            case logProviderFirebase:
                // A Bundle is sent even when there are no parameters, so the event goes out with
                // an empty bundle; every value is added with putString, so parameters reach
                // Firebase as strings.
                Bundle bundle = new Bundle();
                if (eventParameters != null) {
                    Set<String> keys = eventParameters.keySet();
                    for (String key : keys) {
                        String value = eventParameters.get(key);
                        bundle.putString(key, value);
                    }
                }
                CabsApplication.getFirebaseAnalytics().logEvent(eventName, bundle);
                break;

            case logProviderKochava:
                // The loop keeps the event returned by each addCustom, so the object finally sent
                // carries every added parameter.
                event = new Tracker.Event(eventName );
                if (eventParameters != null) {
                    Set<String> keys = eventParameters.keySet();
                    for (String key : keys) {
                        String value = eventParameters.get(key);
                        event = event.addCustom(key, value);
                    }
                }
                Tracker.sendEvent(event);
                break;
        }
    }

    static public void logEventWithName(String eventName, HashMap<String,String> eventParameters){
        // Firebase only; Kochava receives nothing through this overload.
        logEventWithName(eventName,eventParameters,LogProvider.logProviderFirebase);
    }

    static public void logEventWithName(String eventName, HashMap<String,String> eventParameters, List<LogProvider> providers) {
        // Sends the same name and parameters once per list entry: an empty list sends nothing, a
        // provider listed twice gets the event twice, and a null list throws NullPointerException
        // in the loop.
        for ( LogProvider provider : providers ) {
            logEventWithName(eventName,eventParameters,provider);
        }
    }

    static public String beforeDispatchingTime(long seconds) {
        // The argument is divided by 1000 and then by 60, truncating, before the int cast; 900000
        // gives 15 minutes and therefore the "15 minutes (>5 mins)" label.
        int minutes = (int)((seconds / 1000 )/ 60 );
        // Hours are whole and rounded up: 121 minutes is 3 hours. So the "2 hours" bucket covers 61
        // to 120 minutes, and "24 hours" runs to 1440 minutes.
        int hours = (minutes + 59) / 60;
        String time = ">24 hours";
        // Buckets are tested from the smallest up, so the first bound that matches wins; zero or
        // negative input lands in "5 minutes", and past 1440 minutes the ">24 hours" default
        // stays. Example: 200 minutes gives hours = 259 / 60 = 4, which fails hours <= 3 and lands
        // in "6 hours (>3 hours)".
        if (minutes <= 5) {
            time = "5 minutes";
        } else if ( minutes <= 15 ) {
            time = "15 minutes (>5 mins)";
        } else if ( minutes <= 30 ) {
            time = "30 minutes (>15 mins)";
        } else if ( minutes <= 60 ) {
            time = "60 minutes (>30 mins)";
        } else if ( hours <= 2 ) {
            time = "2 hours (>60 mins)";
        } else if ( hours <= 3 ) {
            time = "3 hours (>2 hours)";
        } else if ( hours <= 6 ) {
            time = "6 hours (>3 hours)";
        } else if ( hours <= 24 ) {
            time = "24 hours (>6 hours)";
        }
        return time;
    }

    static public String afterDispatchingTime(long secs) {
        // minutes is truncated and only matters past 90 seconds: 91 to 239 seconds give minutes of
        // at most 3 and the "3 minutes" label, while 240 seconds gives 4 and "5 minutes (>3
        // mins)".
        int minutes = (int)(secs/60);
        String time = ">30 minutes";
        // Zero and negative values fall into "5 seconds"; 1859 seconds still gives minutes 30, and
        // from 1860 seconds on the ">30 minutes" default is returned.
        if ( secs <= 5 ) {
            time = "5 seconds";
        } else if ( secs <= 10 ) {
            time = "10 seconds (>5 secs)";
        } else if (secs <= 15 ) {
            time = "15 seconds (>10 secs)";
        } else if ( secs <= 20 ) {
            time = "20 seconds (>15 secs)";
        } else if ( secs <= 30 ) {
            time = "30 seconds (>20 secs)";
        } else if ( secs <= 60 ) {
            time = "60 seconds (>30 secs)";
        } else if ( secs <= 90 ) {
            time = "90 seconds (>60 secs)";
        } else if ( minutes <= 3 ) {
            time = "3 minutes (>90 secs)";
        } else if ( minutes <= 5 ) {
            time = "5 minutes (>3 mins)";
        } else if ( minutes <= 10 ) {
            time = "10 minutes (>5 mins)";
        } else if ( minutes <= 15 ) {
            time = "15 minutes (>10 mins)";
        } else if ( minutes <= 30 ) {
            time = "30 minutes (>15 mins)";
        }
        return time;
    }

    public void setValue( String value , String key , String scope ) {
        // Creates the scope on first use, so writing to an unknown scope never fails; writing an
        // existing key overwrites its old value.
        HashMap scopedParameters = this.parameters.get(scope);
        if (scopedParameters == null) {
            scopedParameters = new HashMap();
            this.parameters.put(scope,scopedParameters);
        }
        scopedParameters.put(key,value);
    }

    public void setIntegerValue( int value , String key , String scope ) {
        // Stores the number as its decimal string, so 3 is read back by getValueForKey as "3" and
        // is logged like any other value.
        HashMap<String,String> scopedParameters = this.parameters.get(scope);
        if (scopedParameters == null) {
            scopedParameters = new HashMap<String,String>();
            this.parameters.put(scope,scopedParameters);
        }
        scopedParameters.put(key,String.valueOf(value));
    }

    public String getValueForKey(String key , String scope ) {
        // Returns null both for an unknown scope and for an unknown key in a known scope, so
        // callers cannot tell the two apart.
        HashMap<String,String> scopedParameters = this.parameters.get(scope);
        if (scopedParameters != null) {
            return scopedParameters.get(key);
        }
        return null;
    }

    public void removeParameter(String key , String scope ) {
        // Does nothing for an unknown scope or key; an emptied scope stays in the map, so
        // logParameters then returns an empty map, not null.
        HashMap scopedParameters = this.parameters.get(scope);
        if (scopedParameters != null) {
            scopedParameters.remove(key);
        }
    }

    public void trackAttemptCountForEvent( String scope ) {
        // The count starts at "1" and is then parsed and incremented, so three calls store "1",
        // "2", "3"; if kAttemptCount was set to a non-numeric string through setValue,
        // Integer.parseInt throws NumberFormatException.
        HashMap<String,String> scopedParameters = this.parameters.get(scope);
        if (scopedParameters == null) {
            scopedParameters = new HashMap<String, String>();
            this.parameters.put(scope, scopedParameters);
        }
        if (scopedParameters.get(kAttemptCount) == null) {
            scopedParameters.put(kAttemptCount, "1");
        } else {
            int attemptCount = Integer.parseInt(scopedParameters.get(kAttemptCount)) + 1;
            scopedParameters.put(kAttemptCount, "" + attemptCount);
        }
    }

    public HashMap<String,String> logParameters(String scope) {
        // Returns a shallow copy, so the caller can add keys to or send the map without changing
        // the stored scope. Returns null for a scope that was never written, which
        // logEventWithName treats as no parameters.
        HashMap scopedParameters = this.parameters.get(scope);
        if (scopedParameters != null) {
            return (HashMap)scopedParameters.clone();
        }
        return null;
    }

}
