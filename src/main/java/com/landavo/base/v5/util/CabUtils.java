/*
 * Helpers for the passenger screens: comparing dotted version strings, sizing the car-type option
 * list to its rows, and choosing an icon and a hint text for a car type. Each method is static and
 * works alone, with no shared state.
 */
package com.landavo.base.v5.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.landavo.api.global.CarType;
import com.landavo.base.v5.R;

import java.util.ArrayList;

public class CabUtils {

    private static final int MAX_VISIBLE_ROWS = 5;

    /**
     * Compares dotted version numbers part by part: "5.10" is above "5.9", and a missing part
     * counts as 0.
     */
    public static int compare(String v1, String v2) {
        // Each part is parsed with Integer.parseInt, so a part that is not a number, such as
        // "5.1b", throws NumberFormatException. The result is negative, zero or positive like
        // Integer.compare. For example, "5" against "5.0.0" compares 5=5, 0=0 and 0=0, and returns
        // 0.
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int p1 = i < parts1.length ? Integer.parseInt(parts1[i].trim()) : 0;
            int p2 = i < parts2.length ? Integer.parseInt(parts2[i].trim()) : 0;
            if (p1 != p2) {
                return Integer.compare(p1, p2);
            }
        }
        return 0;
    }

    /** Makes the list as tall as its options, up to five rows. */
    public static void adjustPanelHeight(Context context, RecyclerView recyclerView, ArrayList<String> options) {
        int rowHeight = context.getResources().getDimensionPixelSize(R.dimen.car_type_option_row_height);
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        // The height is rows times the row height and stops at MAX_VISIBLE_ROWS: 3 options give 3
        // rows, 8 options give 5 rows, and an empty list gives a height of 0.
        params.height = rowHeight * Math.min(options.size(), MAX_VISIBLE_ROWS);
        recyclerView.setLayoutParams(params);
    }

    public static Drawable getCarIcon(Context context, CarType carType) {
        int icon;
        // Several car types share one icon, and any type not listed, including SEDAN and ANY, gets
        // the taxi icon.
        switch (carType) {
            case MAXI:
                icon = R.drawable.car_type_maxi;
                break;
            case SILVER_SERVICE:
            case LIMO:
                icon = R.drawable.car_type_premium;
                break;
            case ONE_WHEELCHAIR:
            case TWO_WHEELCHAIRS:
                icon = R.drawable.car_type_wheelchair;
                break;
            default:
                icon = R.drawable.car_type_taxi;
        }
        return ContextCompat.getDrawable(context, icon);
    }

    /** What the car type takes, e.g. "Up to 4 passengers". */
    public static CharSequence getHintText(Context context, CarType carType) {
        // The hint is picked by the enum's ordinal, so the car_type_hints array must list its
        // entries in CarType's declaration order. A type whose ordinal is past the end of the
        // array throws ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.car_type_hints)[carType.ordinal()];
    }
}
