/*
 * Defines the two sides of the address screen: the presenter takes search, load and save requests
 * and answers through View, which shows results, moves editing between the pickup and destination
 * fields and decides whether to close once both are set.
 */
package com.landavo.base.v5.getaddress;

import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.base.v5.base.BaseContract;

import java.util.List;

/**
 * Contract for {@link AddressPresenterImp} and connected {@link GetAddressActivity}.
 */
public interface AddressContract {
    interface View extends BaseContract.View {
        void setAddress(GetAddressActivity.AddressType addressType, BccAddress bccAddress);

        void editPickup();

        void editDestination();

        void setAddressPoints(List<BccAddress> addressPoints);

        void setDestinationAddressPoints(BccAddress bccAddress);

        void setPickUpAddressPoints(BccAddress bccAddress);

        void updateHomeWorkView(BccAddress bccAddress, GetAddressActivity.AddressType addressType);

        /**
         * A true result keeps the presenter from moving the user to the other address field after
         * a search.
         */
        boolean finishOnBothAddressAvailable();
    }

    interface Presenter extends BaseContract.Presenter {
        void requestGoogleAddress(GetAddressActivity.AddressType addressType, String query, String region, boolean hitGps, String locationBias);

        void getAddressPoints(List<BccAddress> addressPoints);

        void postAddressPoint(BccAddress bccAddress, String name, GetAddressActivity.AddressType addressType, int addressPointID);
    }
}
