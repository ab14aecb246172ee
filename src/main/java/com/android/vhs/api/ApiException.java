/*
 * Checked exception for API failures that carries either a cause or a message.
 */
package com.android.vhs.api;

public class ApiException extends Exception {

    public ApiException(Throwable e) {
        super(e);
    }

    public ApiException(String s) {
        super(s);
    }

}
