/*
 * The HTTP verbs that a request can be sent with.
 */
package com.landavo.api.global;

public enum BaseHttpMethod {
    GET, POST, PUT, DELETE
}
