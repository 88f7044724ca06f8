package com.landavo.base.v5.activity.booking.homescreen;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Car marker icons: the drawable named iconName, or its "_small" variant when the map is zoomed
 * out below street level.
 */
public class IconUtils {

    private static final float SMALL_ICON_BELOW_ZOOM = 15f;

    public static BitmapDescriptor findIconByNameAndZoom(Context context, String iconName, float zoom) {
        String name = zoom < SMALL_ICON_BELOW_ZOOM ? iconName + "_small" : iconName;
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return BitmapDescriptorFactory.fromResource(resId);
    }
}
