package com.landavo.api.ro.appversion;

/**
 * The latest published app version and where to get it.
 */
public class AppVersion {
    /** e.g. "5.3.2". */
    public String latestAppVersion;
    public String appStoreUrl;

    public AppVersion() {
    }
}
