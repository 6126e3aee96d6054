/*
 * Static helpers for null-aware string comparison, bounded random numbers and number parsing that
 * returns 0 instead of throwing.
 */
package com.norreren.sdk;

import java.util.Random;

public final class Utils2 {

    static Object scratchRef;

    /**
     * Returns false when s is null, even if s2 is null too.
     */
    public static boolean equalsSafe(String s, String s2) {
        return s != null && (s.equals(s2));
    }

    /**
     * Both bounds are inclusive: for (3, 5) the range is 3, nextInt gives 0 to 2, and the result
     * is 3 to 5; from equal to to throws.
     */
    public static int randomInt(int from, int to) {
        if (from >= to) {
            throw new IllegalArgumentException(StringDecoder.decode("", -1103348544));
        }
        Random rand = new Random();
        int range = (to - from) + 1;
        int fraction = rand.nextInt(range);
        return fraction + from;
    }

    /**
     * Null, empty and unparsable input all return 0, so 0 cannot be told apart from a real zero.
     */
    public static int parseInt(String s) {
        if (s != null && !s.isEmpty()) {
            try {
                int result = Integer.valueOf(s);
                return result;
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Same rule as parseInt, for long values.
     */
    public static long parseLong(String s) {
        if (s != null && !s.isEmpty()) {
            try {
                long result = Long.valueOf(s);
                return result;
            } catch (Exception e) {
                DebugTrace.trace("");
                scratchRef = null;
            }
        }
        return 0;
    }
}
