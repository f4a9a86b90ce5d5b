/*
 * APIException subtype with the same empty and message constructors, so callers can catch this
 * case on its own.
 */
package com.veldatro.android.ndr.api;

public class NotFoundException extends APIException {

    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super();
    }

    public NotFoundException(String err) {
        super(err);
    }
}
