package com.landavo.base.v5.base;

import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.rest.CabsApiService;

import io.reactivex.disposables.CompositeDisposable;

/**
 * A presenter bound to one screen; its calls go through the app's rest service.
 */
public class BasePresenterImp implements BaseContract.Presenter {

    protected BaseContract.View view;
    protected CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    protected CabsApiService cabsApiService;

    public BasePresenterImp() {
        cabsApiService = CabsApplication.getAppComponent().cabsApiService();
    }

    public void subscribe(BaseContract.View view) {
        this.view = view;
    }

    /** A failed call: the busy indicator goes and the screen shows the connection error. */
    protected void handleError(Throwable throwable) {
        view.hideDialog();
        view.showErrorMessage(R.string.info_title_error, throwable.getMessage() != null ? throwable.getMessage() : "");
    }
}
