/*
 * A checked exception that carries only a message, with no cause.
 */
package com.landavo.api.exception;

public class MyException extends Exception {

    public MyException(String message) {
        super(message);
    }
}
