/*
 * Content types for request bodies; value holds the MIME type string that is sent.
 */
package com.landavo.api.global;

public enum BaseContentType {
    DEFAULT("application/x-www-form-urlencoded"),
    JSON("application/json");

    public final String value;

    BaseContentType(String value) {
        this.value = value;
    }
}
