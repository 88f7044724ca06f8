package com.landavo.base.v5.global;

/**
 * Push messages from the server; name is the local broadcast action that passes each one on.
 */
public enum PushMessageType {
    PUSH_ON_ACCEPTED("com.landavo.push.ON_ACCEPTED");

    public final String name;

    PushMessageType(String name) {
        this.name = name;
    }
}
