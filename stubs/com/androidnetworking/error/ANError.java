package com.androidnetworking.error;

/**
 * Stand-in for Fast Android Networking's error (see AndroidNetworking): the detail is
 * "connectionError" when the server could not be reached, "responseFromServerError" for an
 * unsuccessful answer, "requestCancelledError" for a cancelled request.
 */
public class ANError extends Exception {
    public static final String CONNECTION_ERROR = "connectionError";
    public static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";
    public static final String REQUEST_CANCELLED_ERROR = "requestCancelledError";

    private final String errorDetail;

    public ANError(String errorDetail, int errorCode, Throwable cause) {
        super(errorDetail + (errorCode != 0 ? " " + errorCode : ""), cause);
        this.errorDetail = errorDetail;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
