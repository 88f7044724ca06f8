package com.landavo.base.v5.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;

/**
 * The dialogs of one screen: at most one error, one choice, one confirmation and one wait dialog
 * at a time. It is made in the screen's constructor, so the context is only used once a dialog is
 * shown.
 */
public class PopupDialogManager {

    private final Context context;
    private AlertDialog errorDialog;
    private AlertDialog choiceDialog;
    private AlertDialog confirmDialog;
    private Dialog waitDialog;

    public PopupDialogManager(Context context) {
        this.context = context;
    }

    /** A message with one OK button; a null listener just closes it. */
    public void showErrorMessage(String title, String message, DialogInterface.OnClickListener onOk) {
        hideErrorMessage();
        errorDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    public void showChoiceMessage(String title, String message, String positiveText, String negativeText,
                                  DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        hideChoiceMessage();
        choiceDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, positive)
                .setNegativeButton(negativeText, negative)
                .show();
    }

    /** A question answered by OK, which runs the listener, or Cancel, which just closes it. */
    public void showConfirmMessage(String title, String message, DialogInterface.OnClickListener onOk) {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        confirmDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void showWaitMessage() {
        if (waitDialog == null) {
            waitDialog = new Dialog(context);
            waitDialog.setContentView(new ProgressBar(context));
            waitDialog.setCancelable(false);
        }
        waitDialog.show();
    }

    public void hideWaitMessage() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    public void hideErrorMessage() {
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    public void hideChoiceMessage() {
        if (choiceDialog != null) {
            choiceDialog.dismiss();
        }
    }

    public void hideAll() {
        hideErrorMessage();
        hideChoiceMessage();
        hideWaitMessage();
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }
}
