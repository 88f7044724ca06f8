/*
 * Lists the sign-in providers, each with its lowercase string form in value.
 */
package com.landavo.base.v5.global;

public enum SignInMethod {
    BCC("bcc"),
    GOOGLE("google"),
    FACEBOOK("facebook");

    public final String value;

    SignInMethod(String value) {
        this.value = value;
    }
}
