package common;

import java.util.Comparator;

/**
 * Orders version names such as "1.5.25" by their numeric parts ("1.10" is newer than "1.9"). A
 * missing part counts as 0, and null counts as the oldest version.
 */
public class VersionComparator implements Comparator<String> {
    public VersionComparator() {
    }

    @Override
    public int compare(String a, String b) {
        if (a == null || b == null) {
            // Null sorts before any version, and two nulls are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        // split drops trailing empty parts. An empty middle part, as in "1..2", counts as 0.
        String[] partsA = a.trim().split("\\.");
        String[] partsB = b.trim().split("\\.");
        // The shorter version is padded with zeros, so "1.5" equals "1.5.0".
        int count = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < count; i++) {
            long numberA = i < partsA.length ? leadingNumber(partsA[i]) : 0;
            long numberB = i < partsB.length ? leadingNumber(partsB[i]) : 0;
            if (numberA != numberB) {
                return numberA < numberB ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * The digits a part starts with ("25-beta" gives 25); 0 when there are none.
     */
    private static long leadingNumber(String part) {
        int end = 0;
        // At most 18 digits are read, so Long.parseLong cannot overflow; a longer run is cut to
        // its first 18 digits.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
