// Stand-in for the ad SDK's load states (the SDK is not served by any registry).
package net.nend.android.types;

public enum LoadStatus {
    AD_LOAD_INCOMPLETE,
    AD_DOWNLOAD_INCOMPLETE
}
