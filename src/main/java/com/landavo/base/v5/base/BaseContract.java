package com.landavo.base.v5.base;

/**
 * What every screen offers its presenter, and what every presenter is.
 */
public interface BaseContract {

    interface View {
        void showDialog();

        void hideDialog();

        void showErrorMessage(String message);

        void showErrorMessage(String title, String message);

        void showErrorMessage(int titleId, String message);

        void showErrorMessage(int titleId, int messageId);

        void showSnackBarMessage(String message);

        void showSnackBarMessage(int messageId);
    }

    interface Presenter {
    }
}
