/*
 * Pairs the HTTP status of an ad request with the data read from its body; AdLoadTask builds one
 * only for status 200.
 */
package com.ralnevio.response;

public class AdResponse {
    private final int statusCode;
    private final ResponseData data;

    public AdResponse(int statusCode, ResponseData data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public ResponseData getData() {
        return this.data;
    }
}
