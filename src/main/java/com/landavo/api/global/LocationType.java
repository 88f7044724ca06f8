/*
 * Marks a stop as a pickup or a drop-off; it is serialized by name().
 */
package com.landavo.api.global;

public enum LocationType {
    PICKUP, DROP_OFF
}
