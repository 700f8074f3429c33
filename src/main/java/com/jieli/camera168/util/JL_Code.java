/*
 * Integer error codes grouped by their leading hex digit: 0x1xxx for device connection, card and
 * command failures, 0x2xxx for file, data, argument and task errors, and 0x3xxx for network
 * problems.
 */
package com.jieli.camera168.util;

/**
 * JL_Code
 * <p>
 * 错误码
 */

public class JL_Code {
    public static final int CODE_DEVICE_NOT_CONNECT = 0x1001;
    public static final int CODE_SEND_CMD_FAIL = 0x1002;
    public static final int CODE_DEVICE_NO_CARD = 0x1003;
    public static final int CODE_DEVICE_RESPONSE_ERROR = 0X1004;

    public static final int CODE_FILE_NOT_FOUND = 0X2001;
    public static final int CODE_WRITE_DATA_FAIL = 0X2002;
    public static final int CODE_READ_DATA_FAIL = 0X2003;
    public static final int CODE_MKDIR_FAIL = 0X2004;
    public static final int CODE_INVALID_ARG = 0X2005;
    public static final int CODE_DECODE_DATA_FAIL = 0X2006;
    public static final int CODE_PARSE_DATA_FAIL = 0X2007;
    public static final int CODE_TASK_HAVE_IN_HAND = 0X2008;
    public static final int CODE_NOT_SUPPORT_FUNCTION = 0X2009;
    public static final int CODE_FILE_IS_EXIST = 0X200A;
    /**
     * Continues the 0x2xxx sequence right after 0x200A; the lowercase hex digit does not change
     * the value.
     */
    public static final int CODE_NOT_INIT = 0x200b;

    public static final int CODE_NETWORK_EXCEPTION = 0x3001;

}
