/*
 * Stand-in for the error type of the "we" ad SDK (com.we.sdk), which no package registry serves:
 * a code and a message handed to AdListener.onAdFailedToLoad.
 */
package com.we.sdk.core.api.listener;

public class AdError {

    public static final int CODE_NO_FILL = 1;
    public static final int CODE_INVALID_REQUEST = 2;
    public static final int CODE_INTERNAL_ERROR = 3;

    private final int code;
    private final String message;

    private AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static AdError NO_FILL() {
        return new AdError(CODE_NO_FILL, "No Fill");
    }

    public static AdError INVALID_REQUEST() {
        return new AdError(CODE_INVALID_REQUEST, "Invalid Request");
    }

    public static AdError INTERNAL_ERROR() {
        return new AdError(CODE_INTERNAL_ERROR, "Internal Error");
    }

    /** The same error with the network's own code and message added to the message. */
    public AdError appendError(int networkCode, String networkMessage) {
        return new AdError(code, message + " (" + networkCode + ": " + networkMessage + ")");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError{" + code + ", " + message + "}";
    }
}
