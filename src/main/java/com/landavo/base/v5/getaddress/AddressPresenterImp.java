/*
 * Runs the address screen's network calls on an IO thread and delivers their results on the main
 * thread to the View it was built with. Each request shows the dialog first and hides it in
 * onComplete or onError, and every subscription is added to mCompositeDisposable. A search sets
 * the found address and may move editing to the other field. Loading fills a caller-owned list
 * from two sources in sequence, and saving names an address and reports it back for the home or
 * work row.
 */
package com.landavo.base.v5.getaddress;

import android.util.Log;

import com.landavo.api.newmodels.base.V2ResponseModel;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.base.v5.R;
import com.landavo.base.v5.base.BasePresenterImp;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * Implement {@link AddressContract.Presenter} and make connection between
 * view holder {@link GetAddressActivity} and domain model(V2ResponseModel)
 */
public class AddressPresenterImp extends BasePresenterImp implements AddressContract.Presenter {
    /**
     * Log tag shared by all callbacks in this class.
     */
    private final String TAG = "AirportPresenterImp";

    private final AddressContract.View view;

    public AddressPresenterImp(AddressContract.View view) {
        super();
        this.subscribe(view);
        this.view = view;
    }

    @Override
    public void requestGoogleAddress(GetAddressActivity.AddressType addressType, String query, String region, boolean hitGps, String locationBias) {
        // The dialog stays up until onComplete or onError; onNext never hides it, so an
        // unsuccessful result still waits for completion.
        this.view.showDialog();
        mCompositeDisposable.add(cabsApiService
                .searchAddressByGoogle(query, hitGps, locationBias)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<V2ResponseModel<BccAddress>>() {
                    @Override
                    public void onNext(V2ResponseModel<BccAddress> response) {
                        if(response.success) {
                            view.setAddress(addressType, response.result);
                            // Only pickup and destination searches chain to the other field, and
                            // only when the view does not close itself; a DESTINATION result opens
                            // pickup editing and a PICKUP result opens destination editing.
                            if((addressType == GetAddressActivity.AddressType.PICKUP
                                    || addressType == GetAddressActivity.AddressType.DESTINATION)
                                    && !view.finishOnBothAddressAvailable()) {
                                if (addressType == GetAddressActivity.AddressType.DESTINATION) {
                                    view.editPickup();
                                } else if(addressType == GetAddressActivity.AddressType.PICKUP) {
                                    view.editDestination();
                                }
                            }
                        } else {
                            // This message comes from the response body; failures that arrive as
                            // errors go to handleError in onError instead.
                            view.showErrorMessage(R.string.location_error_title, response.message);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideDialog();
                        handleError(e);
                        Log.d(TAG, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        view.hideDialog();
                        Log.d(TAG, "complete");
                    }
                })
        );

    }

    @Override
    public void getAddressPoints(List<BccAddress> addressPoints) {
        this.view.showDialog();

        // concat subscribes to getAddressPoints only after getPreviousAddresses completes, so
        // previous addresses land in the list before the saved points.
        mCompositeDisposable.add(Observable.concat(
                cabsApiService.getPreviousAddresses(),
                cabsApiService.getAddressPoints()
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<BccAddress>>() {
                    @Override
                    public void onNext(List<BccAddress> response) {
                        // Appends to the caller's list without clearing it, so calling this again
                        // with the same list adds the entries a second time.
                        addressPoints.addAll(response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideDialog();
                        handleError(e);
                        Log.d(TAG, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        view.hideDialog();
                        // The view receives the list only after both sources complete; if either
                        // fails, onError runs and setAddressPoints is never called.
                        view.setAddressPoints(addressPoints);
                        Log.d(TAG, "complete");
                    }
                })
        );
    }

    @Override
    public void postAddressPoint(BccAddress bccAddress, String name, GetAddressActivity.AddressType addressType, int addressPointID) {
        // Mutates the caller's object, so the name and ID stay on it after the call whether or not
        // the request succeeds.
        bccAddress.name = name;
        bccAddress.addressPointID = addressPointID;
        // The JSON string only feeds the debug log; the request sends the object itself.
        String json = new Gson().toJson(bccAddress);
        Log.d("zzz", json);

        this.view.showDialog();

        mCompositeDisposable.add(cabsApiService.postAddressPoints(bccAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<V2ResponseModel>() {
                    @Override
                    public void onNext(V2ResponseModel response) {
                        Log.d(TAG, "next");
                        // The view is updated from the locally modified address, not from anything
                        // in the response.
                        view.updateHomeWorkView(bccAddress, addressType);
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.hideDialog();
                        handleError(e);
                        Log.d(TAG, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        view.hideDialog();
                        Log.d(TAG, "complete");
                    }
                })
        );
    }

}
