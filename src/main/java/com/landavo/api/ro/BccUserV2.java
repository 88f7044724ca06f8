/*
 * Serializable user profile; contactEmail starts as "" rather than null, while the other strings
 * start as null.
 */
package com.landavo.api.ro;

import java.io.Serializable;

public class BccUserV2 implements Serializable {
    public long userId;
    public String firstName;
    public String lastName;
    public String contactEmail = "";
    public String contactPhone;
    public String password;
    public String twoLetterRegionCode;
    public boolean isContactPhoneVerified;
}
