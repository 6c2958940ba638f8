/*
 * Parses a "major.minor" version string and orders versions by major number, then by minor number.
 * Null, empty or dotless input yields the default 2018.4, and "2019.1.3" parses as 2019.1,
 * ignoring any later parts. A non-numeric part such as "a.b" throws NumberFormatException from
 * Integer.parseInt.
 */
package com.caldazo.officecommon.web.models.common;

public class PyramidVersion implements Comparable<PyramidVersion> {
    private static final PyramidVersion DEFAULT = new PyramidVersion(2018, 4);

    private final int major, minor;

    public PyramidVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public static PyramidVersion parse(String version) {
        if (version == null || version.isEmpty()) {
            return DEFAULT;
        }

        final String[] parts = version.split("\\.");

        if(parts.length <= 1) {
            return DEFAULT;
        }

        final int major = Integer.parseInt(parts[0]);
        final int minor = Integer.parseInt(parts[1]);
        return new PyramidVersion(major, minor);
    }

    @Override
    public int compareTo(PyramidVersion v) {
        final int diff = this.major - v.major;
        // The sign carries the order: 2019.1 against 2018.4 gives 1 from the majors, and 2018.2
        // against 2018.4 gives -2 from the minors.
        return diff == 0 ? this.minor - v.minor : diff;
    }

}
