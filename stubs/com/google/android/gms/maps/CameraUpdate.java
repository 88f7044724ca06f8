// Stand-in for Google Play services maps' CameraUpdate: a camera move, worked out against the map it is given to.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, View mapView);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
