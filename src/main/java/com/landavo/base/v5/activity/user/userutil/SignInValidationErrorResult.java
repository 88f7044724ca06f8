/*
 * Mutable record that a validator fills and the sign-in form reads; it computes nothing itself.
 */
package com.landavo.base.v5.activity.user.userutil;

/**
 * State of the sign-in form's local validation: which fields were edited, their error texts and
 * whether sign-in may be submitted.
 */
public class SignInValidationErrorResult {
    /**
     * Public and also returned by isSignInEnable(); nothing in this class sets it, so it is false
     * until a caller assigns it.
     */
    public boolean isSignInEnable;
    private boolean emailHasBeenEdited;
    private boolean passwordHasBeenEdited;
    /**
     * Stored and returned as given; this class attaches no meaning to the value.
     */
    private int currentlyEditedField;
    /**
     * Errors start empty rather than null, so a fresh result reads as having no error without a
     * null check.
     */
    private String emailError = "";
    private String passwordError = "";

    public boolean isSignInEnable() {
        return isSignInEnable;
    }

    public boolean isEmailHasBeenEdited() {
        return emailHasBeenEdited;
    }

    public void setEmailHasBeenEdited(boolean emailHasBeenEdited) {
        this.emailHasBeenEdited = emailHasBeenEdited;
    }

    public boolean isPasswordHasBeenEdited() {
        return passwordHasBeenEdited;
    }

    public void setPasswordHasBeenEdited(boolean passwordHasBeenEdited) {
        this.passwordHasBeenEdited = passwordHasBeenEdited;
    }

    public int getCurrentlyEditedField() {
        return currentlyEditedField;
    }

    public void setCurrentlyEditedField(int currentlyEditedField) {
        this.currentlyEditedField = currentlyEditedField;
    }

    public String getEmailError() {
        return emailError;
    }

    public void setEmailError(String emailError) {
        this.emailError = emailError;
    }

    public String getPasswordError() {
        return passwordError;
    }

    public void setPasswordError(String passwordError) {
        this.passwordError = passwordError;
    }
}
