/*
 * Registers a new user account on a background thread from a registration model passed as the
 * first argument. The server's returned user gets the entered password copied onto it, and the
 * client's error text is passed to the callback. The Boolean result is true when that text is
 * non-empty. The user object is always handed to the callback with the CREATE_ACCOUNT type,
 * whether or not an error occurred.
 */
package com.landavo.base.v5.asyctask.account;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccUserClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.BccUserV2;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.user.model.RegistrationInputsModel;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

public class CreateAccountTask extends AsyncTask<Object, Void, Boolean> {

    private String                      error;
    private Context                     context;
    private BccUserV2 returnedUser;
    private AsyncTaskCallback           caller;

    public CreateAccountTask(Context context, AsyncTaskCallback callback) {
        this.context = context;
        this.caller = callback;
        // Gives the callback a non-null user when the request throws before returnedUser is
        // reassigned.
        returnedUser = new BccUserV2();
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        BccUserClient client = new BccUserClient(Utilities.getServerOption(context));
        BccApiHeader header = Utilities.getBccApiHeader(context);
        try {
            // Only the first argument is read and it must be a RegistrationInputsModel; any other
            // type throws ClassCastException and lands in the catch below.
            RegistrationInputsModel inputs = (RegistrationInputsModel) params[0];
            returnedUser = client.createNewAccountV2(header, inputs.getEmail(), inputs.getPassword(), inputs.getFullName(), inputs.getTwoLetterRegionName(), inputs.getPhoneNumber(), inputs.getVerificationCode(), inputs.getLatitude(), inputs.getLongitude());
            //Set the password on to the returned user object
            returnedUser.password = inputs.getPassword();
            // Read after the call returns; a non-empty text makes the result true even though
            // returnedUser has already been filled in.
            error = client.getError();
        } catch (Exception e) {
            // The exception's own message is used here rather than the generic connection error
            // string, which stands in only for an exception without a message.
            error = e.getMessage() != null ? e.getMessage() : context.getString(R.string.error_connection_error);
        }
        caller.setErrorMsg(error);
        // error is set on both paths above, so it is never read before assignment.
        return error.length() > 0;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on every completion, so the receiver must check result before relying on
        // returnedUser.
        caller.handleCallback(returnedUser, AsyncTaskType.CREATE_ACCOUNT, result);
    }
}
