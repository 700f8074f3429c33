package com.jieli.camera168.util;

import java.util.Locale;

/**
 * 语言码转换
 */
public class LangUtil {

    /**
     * @param code 语言码："1" 简体中文，"5" 英文
     * @return 对应的 Locale，未知语言码返回 null
     */
    public static Locale getLanguage(String code) {
        // Only these two codes are known. Any other value, including null, returns null, so
        // callers must handle a missing Locale.
        if ("1".equals(code)) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if ("5".equals(code)) {
            return Locale.ENGLISH;
        }
        return null;
    }
}
