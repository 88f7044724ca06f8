/*
 * A dialog that asks whether to leave the app. The caller sets the exit action with
 * setExitListener and then shows the fragment. The stay button only closes the dialog.
 */
package com.landavo.base.v5.util;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landavo.base.v5.R;

/**
 * Asks whether to leave the app: the exit button runs the given listener, the other one closes the
 * popup.
 */
public class CustomPopup extends DialogFragment {

    /**
     * Stays null until setExitListener is called. In that case the exit button only closes the
     * dialog.
     */
    private View.OnClickListener exitListener;

    public void setExitListener(View.OnClickListener listener) {
        exitListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_exit_confirm, container, false);
        // The listener field is read at click time, so a listener set after the view is built
        // still runs. The dialog closes before the listener runs.
        view.findViewById(R.id.popup_exit_button).setOnClickListener(v -> {
            dismiss();
            if (exitListener != null) {
                exitListener.onClick(v);
            }
        });
        view.findViewById(R.id.popup_stay_button).setOnClickListener(v -> dismiss());
        return view;
    }
}
