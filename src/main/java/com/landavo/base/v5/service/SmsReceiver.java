package com.landavo.base.v5.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

import com.landavo.base.v5.global.BundleKey;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Incoming SMS: the first four-digit number in one is taken as the phone verification code and
 * passed on as the "VerificationSMS" local broadcast, which VerifyMobileNoActivity listens for.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static final Pattern CODE = Pattern.compile("\\b\\d{4}\\b");

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder text = new StringBuilder();
        for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            text.append(part.getMessageBody());
        }
        Matcher code = CODE.matcher(text);
        if (code.find()) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("VerificationSMS").putExtra(BundleKey.SMS_VERIFICATION_CODE.key, code.group()));
        }
    }
}
