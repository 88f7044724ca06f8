package com.landavo.api.ro;

/**
 * The current terms and conditions and whether the user has agreed to them.
 */
public class TermsAndConditions {
    public long tncId;
    public String tncUrl;
    public boolean agreed;

    public TermsAndConditions() {
    }
}
