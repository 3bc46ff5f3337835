/*
 * Pairs a request outcome with its body bytes. Requests fills the body only on SUCCESS and leaves
 * it null otherwise, so check the status before reading it.
 */
package com.pelvitia.library;

public class RequestResult {
    public enum ResultStatus {
        SUCCESS,
        SERVER_ERROR,
        REQUEST_ERROR,
        CONNECTIVITY_ERROR,
        NOT_LOGGED_IN,
        AUTHENTICATOR_ERROR,
        CANCELED
    }

    private final ResultStatus status;
    private final byte[] body;

    RequestResult(final ResultStatus status, final byte[] body) {
        this.status = status;
        this.body = body;
    }

    public ResultStatus getStatus() {
        return this.status;
    }

    public byte[] getBody() {
        return this.body;
    }
}
