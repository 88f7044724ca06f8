// Stand-in for Braintree's DataCollector: billing, so no device data is collected; the listener
// gets a small JSON string made from the fragment's authorization and a new session id.
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;

import org.json.JSONObject;

import java.util.UUID;

public final class DataCollector {

    private DataCollector() {
    }

    /** The listener is told later on the main thread. */
    public static void collectDeviceData(BraintreeFragment fragment,
            final BraintreeResponseListener<String> listener) {
        final String deviceData = "{\"device_session_id\":"
                + JSONObject.quote(UUID.randomUUID().toString().replace("-", ""))
                + ",\"authorization\":" + JSONObject.quote(fragment.authorization) + "}";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(deviceData);
            }
        });
    }
}
