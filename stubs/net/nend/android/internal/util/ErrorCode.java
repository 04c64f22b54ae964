// Stand-in for the ad SDK's internal error codes (the SDK is not served by any registry).
package net.nend.android.internal.util;

public enum ErrorCode {
    ERR_INVALID_SPOT_ID("Invalid spot id."),
    ERR_INVALID_API_KEY("Invalid api key.");

    private final String message;

    ErrorCode(String message) {
        this.message = message;
    }

    public String formatMessage(String detail) {
        return message + " " + detail;
    }
}
