/*
 * Stand-in for the load error of the "we" ad exchange (com.we.sdk.exchange), which no package
 * registry serves: a code and a message.
 */
package com.we.sdk.exchange;

public class ExchangeAdError {

    public static final int ERROR_NO_FILL = 1;
    public static final int ERROR_INVALID_REQUEST = 2;
    public static final int ERROR_INTERNAL = 3;

    private final int code;
    private final String message;

    public ExchangeAdError(int code, String message) {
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
