// Stand-in for Google Play services places' Places: hands out the stand-in place client.
package com.google.android.gms.location.places;

import android.content.Context;

public final class Places {

    private Places() {
    }

    public static PlaceDetectionClient getPlaceDetectionClient(Context context) {
        return new PlaceDetectionClient();
    }
}
