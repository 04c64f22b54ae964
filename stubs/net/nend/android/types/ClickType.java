// Stand-in for the ad SDK's click types (the SDK is not served by any registry).
package net.nend.android.types;

public enum ClickType {
    CLOSE,
    DOWNLOAD,
    INFORMATION
}
