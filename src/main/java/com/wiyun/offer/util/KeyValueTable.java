/*
 * KeyValueTable keeps names and values in one flat array, alternating name then value, next to
 * some loose public state fields, and looks up a value by its name.
 */
package com.wiyun.offer.util;

public class KeyValueTable {
    public String[] pairs;
    public boolean enabled = true;
    public Object tag;
    public boolean flag;
    public int start;
    public int end;
    public int state;

    /**
     * Scans the even indexes and returns the value after the first matching name. It returns null
     * when pairs is null or nothing matches, and ignores an odd trailing entry.
     */
    public String getValue(String name) {
        if (pairs != null) {
            for (int i = 0; i < pairs.length - 1; i += 2) {
                String n = pairs[i];
                if (n.equals(name)) {
                    return pairs[i + 1];
                }
            }
        }
        return null;
    }
}
