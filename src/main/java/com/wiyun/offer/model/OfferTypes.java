/*
 * Maps the JSON's type and objective names to their array positions and back, so "web" parses to 1
 * and typeName(1) gives "web".
 */
package com.wiyun.offer.model;

/**
 * The names of offer types and completion objectives as the JSON carries them; a value is its
 * name's index.
 */
public class OfferTypes {
    private static final String[] TYPES = { "download", "web", "banner" };
    private static final String[] OBJECTIVES = { "install", "launch", "register" };

    /** -1 for a name that is not known. */
    public static int parseType(String name) {
        return indexOf(TYPES, name);
    }

    /** -1 for a name that is not known. */
    public static int parseObjective(String name) {
        return indexOf(OBJECTIVES, name);
    }

    public static String typeName(int type) {
        return nameOf(TYPES, type);
    }

    public static String objectiveName(int objective) {
        return nameOf(OBJECTIVES, objective);
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            // Matching is exact and case-sensitive; a null name matches nothing and gives -1.
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String nameOf(String[] names, int value) {
        // A negative or too large value, such as -1 from a failed parse, gives an empty name
        // instead of throwing.
        return value >= 0 && value < names.length ? names[value] : "";
    }
}
