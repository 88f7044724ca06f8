package com.landavo.base.v5.chastel.preferredDrivers;

import android.view.View;

/**
 * Lets the rows of the preferred-driver list hand their actions back to the screen.
 */
public interface EditDriverViewInterface {
    void setSelectedPosition(int position);

    void setSelectedObject(Object object);

    void openEditMenu(int position, View view);

    void showOptionMenu(View v, int i);
}
