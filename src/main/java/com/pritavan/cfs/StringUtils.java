/*
 * Both checks count null as empty, while a string of spaces is not empty.
 */
package com.pritavan.cfs;

/**
 * Null-safe emptiness checks for the tag ids read by the scan screens.
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
