/*
 * Checked IOException subtype for API errors, created with or without a message.
 */
package com.veldatro.android.ndr.api;

import java.io.IOException;

public class APIException extends IOException {

    private static final long serialVersionUID = 1L;

    public APIException() {
        super();
    }

    public APIException(String err) {
        super(err);
    }
}
