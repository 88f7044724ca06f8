package com.landavo.base.v5.activity.user.userutil;

/**
 * State of the name form's local validation: whether the name was edited, its error text and
 * whether Next may be used.
 */
public class ContactNameValidationErrorResult {
    public boolean isNextEnable;
    private boolean fullNameHasBeenEdited;
    private int currentlyEditedField;
    private String fullNameError = "";

    public boolean isNextEnable() {
        return isNextEnable;
    }

    public boolean isFullNameHasBeenEdited() {
        return fullNameHasBeenEdited;
    }

    public void setFullNameHasBeenEdited(boolean fullNameHasBeenEdited) {
        this.fullNameHasBeenEdited = fullNameHasBeenEdited;
    }

    public int getCurrentlyEditedField() {
        return currentlyEditedField;
    }

    public void setCurrentlyEditedField(int currentlyEditedField) {
        this.currentlyEditedField = currentlyEditedField;
    }

    public String getFullNameError() {
        return fullNameError;
    }

    public void setFullNameError(String fullNameError) {
        this.fullNameError = fullNameError;
    }
}
