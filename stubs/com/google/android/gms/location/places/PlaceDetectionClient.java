// Stand-in for Google Play services places' PlaceDetectionClient: Google's place service can't be
// had here, and the app asks it nothing, so the client only exists.
package com.google.android.gms.location.places;

public class PlaceDetectionClient {

    PlaceDetectionClient() {
    }
}
