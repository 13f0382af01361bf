// Small working replacement for the outside string helper: null or "" is empty.
package com.common.util;

public class StringUtil {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
