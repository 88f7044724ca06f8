/*
 * Lets a country list report a chosen object or position and ask for an option menu on a row.
 */
package com.landavo.base.v5.activity.user.countrycodes;

import android.view.View;

public interface CountryRVInterface {
    void setSelectedObject(Object object);

    void setSelectedPosition(int position);

    void showOptionMenu(View view, int position);
}
