package com.solsario.charge.library.models;

/**
 * A failed request as NetworkCallback.onFailure hands it on: one of ApiClient's negative ERROR_
 * codes, an HTTP status or 0 for a server text, and the text to show.
 */
public class Error {

    private int code;
    private String message;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
