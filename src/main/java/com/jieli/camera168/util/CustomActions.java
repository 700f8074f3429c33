/*
 * Action name constants, each formed by appending a fixed suffix to the shared ACTION_PREFIX, so
 * every value starts with the same text and differs only in that suffix.
 */
package com.jieli.camera168.util;

public class CustomActions {
    private static final String ACTION_PREFIX = "com.jieli.camera168_plus_";

    public static final String ACTION_FORMAT_TF_CARD = ACTION_PREFIX + "format_sdcard";
    public static final String ACTION_DEV_ACCESS = ACTION_PREFIX + "dev_access";
    public static final String ACTION_UPGRADE_FILE = ACTION_PREFIX + "upgrade_file";
    public static final String ACTION_SDK_UPGRADE_SUCCESS = ACTION_PREFIX + "sdk_upgrade_success";
    public static final String ACTION_LANGUAGE_CHANGE = ACTION_PREFIX + "language_change";
}
