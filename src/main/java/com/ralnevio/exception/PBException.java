/*
 * An SDK error carrying a numeric code and a message; the Exception message joins them, e.g. 2004:
 * The ad service did not answer in time.
 */
package com.ralnevio.exception;

public class PBException extends Exception {
    private final int errorCode;
    private final String errorMsg;

    public PBException(int errorCode, String errorMsg) {
        super(errorCode + ": " + errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }
}
