/*
 * Maps content kinds to fixed integer codes. fromInt searches by code and returns null when no
 * constant matches. fromOrdinal indexes by declaration position and throws outside 0 to 11. The
 * codes currently equal the ordinals, so fromInt(5) and fromOrdinal(5) both give Folder.
 */
package com.caldazo.officecommon.web.models.common;

public enum ContentType {
    None(0),
    Asset(1),
    Calculation(2),
    DataDiscovery(3),
    ETLFlow(4),
    Folder(5),
    Publisher(6),
    Server(7),
    Storyboard(8),
    Document(9),
    Component(10),
    Theme(11);

    /**
     * values() returns a new array on every call, so it is called once here and the array is
     * reused by both lookups.
     */
    private static ContentType[] allValues = values();

    private int val;

    private ContentType(int val) {
        this.val = val;
    }

    public static ContentType fromInt(int value) {
        for (ContentType type : allValues) {
            if (type.val == value) {
                return type;
            }
        }
        return null;
    }

    public int getValue() {
        return val;
    }

    public static ContentType fromOrdinal(int n) {
        return allValues[n];
    }
}
