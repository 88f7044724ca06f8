/*
 * Card security choice with a single value, sent by name() in the card JSON.
 */
package com.landavo.api.global;

public enum SecurityOption {
    AUTO
}
