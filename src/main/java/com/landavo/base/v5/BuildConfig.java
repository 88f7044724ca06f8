package com.landavo.base.v5;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.landavo.base.v5";
}
