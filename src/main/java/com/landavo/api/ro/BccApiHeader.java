package com.landavo.api.ro;

/**
 * What the server is told about the caller with each request.
 */
public class BccApiHeader {
    public String applicationKey;
    public String username;
    public String password;
    public String appVersion;
    public String deviceId;
    public String osVersion;
    public String notificationPushId;
    public String apiVersion;
    public String state;
}
