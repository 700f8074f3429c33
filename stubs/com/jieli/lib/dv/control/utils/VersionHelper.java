/* Stand-in for the camera maker's SDK (com.jieli.lib.dv.control) VersionHelper: written for this project. */
package com.jieli.lib.dv.control.utils;

import android.content.Context;

/**
 * Version of this SDK stand-in.
 */
public class VersionHelper {
    private static final String SDK_VERSION_NAME = "stand-in 1.0";

    public static String getSdkVersionName(Context context) {
        return SDK_VERSION_NAME;
    }
}
