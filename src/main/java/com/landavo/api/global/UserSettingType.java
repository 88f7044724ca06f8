/*
 * Kinds of user setting; the payment passcode is the only one listed.
 */
package com.landavo.api.global;

public enum UserSettingType {
    PAYMENT_PASSCODE
}
