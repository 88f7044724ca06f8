package com.landavo.base.v5.activity.payment.cardlist;

import android.view.View;

/**
 * What a row of PaymentCardListRVAdapter reports to its screen.
 */
public interface PaymentCardListCardViewInterface {
    void openEditMenu(int selectedPosition, View view);

    void showOptionMenu(View view, int position);

    void setSelectedPosition(int selectedPosition);

    void setSelectedObject(Object selectedObject);
}
