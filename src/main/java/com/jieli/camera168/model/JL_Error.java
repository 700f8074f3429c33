/*
 * Immutable pair of an error code and its message, both set once in the constructor. toString
 * formats them for logging.
 */
package com.jieli.camera168.model;

/**
 * 错误信息：错误码（见 JL_Code）和描述
 */
public class JL_Error {
    private final int code;
    private final String message;

    public JL_Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "JL_Error{code=" + code + ", message='" + message + "'}";
    }
}
