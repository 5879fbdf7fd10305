/*
 * Looks up module strings by index; the index is never used.
 */
package com.wiyun.offer.strings;

/**
 * The module's hidden strings. Their table is not part of this code: every index gives an empty
 * string.
 */
public class StringTable {

    public static String get(int index) {
        return "";
    }
}
