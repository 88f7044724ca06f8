/*
 * Plain holder of a user's login and contact details.
 */
package com.landavo.api.ro;

public class BccUser {
    public String username;
    public String password;
    public String contactName;
    public String contactPhone;
}
