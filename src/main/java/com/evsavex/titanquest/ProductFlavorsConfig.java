/*
 * Fixes the expansion-download type, which MainActivity.getObbMainName checks to choose the
 * expansion file name.
 */
package com.evsavex.titanquest;

public class ProductFlavorsConfig {
    public enum DownloadType {
        Default,
        External,
        Internal
    }

    public static final DownloadType DownType = DownloadType.Default;

    public static void init() {

    }
}
