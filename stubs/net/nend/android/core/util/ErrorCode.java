// Stand-in for the ad SDK's error codes (the SDK is not served by any registry).
package net.nend.android.core.util;

public enum ErrorCode {
    ERR_HTTP_REQUEST
}
