/* Stand-in for the camera maker's SDK (com.jieli.lib.dv.control) Code: written for this project. */
package com.jieli.lib.dv.control.utils;

/**
 * Error codes carried in NotifyInfo.getErrorType() (0 = success).
 */
public class Code {
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int ACCESS_DENIED = 2;
    public static final int INVALID_PARAM = 3;
    public static final int UNKNOWN_COMMAND = 4;
    public static final int NO_CARD = 5;
    public static final int BUSY = 6;
    public static final int FILE_NOT_FOUND = 7;
    public static final int REAR_CAMERA_OFFLINE = 15;

    public static String getCodeDescription(int code) {
        switch (code) {
            case SUCCESS:
                return "success";
            case FAILED:
                return "command failed";
            case ACCESS_DENIED:
                return "access denied";
            case INVALID_PARAM:
                return "invalid parameter";
            case UNKNOWN_COMMAND:
                return "unknown command";
            case NO_CARD:
                return "no SD card";
            case BUSY:
                return "device busy";
            case FILE_NOT_FOUND:
                return "file not found";
            case REAR_CAMERA_OFFLINE:
                return "rear camera offline";
            default:
                return "unknown error (" + code + ")";
        }
    }
}
