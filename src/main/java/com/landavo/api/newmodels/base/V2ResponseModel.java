package com.landavo.api.newmodels.base;

/**
 * The envelope of the v2 services: success flag, message (shown when success is false) and the
 * result.
 */
public class V2ResponseModel<T> {
    public boolean success;
    public String message;
    public T result;

    public V2ResponseModel() {
    }
}
