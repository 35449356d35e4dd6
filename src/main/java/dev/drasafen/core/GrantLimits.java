package dev.drasafen.core;

import java.math.BigDecimal;

/** Exact, overflow-safe restoration quantities. */
public final class GrantLimits {
    // A wish can restore at most this many stacks.
    public static final int MAX_STACKS = 64;

    /** A positive 32-bit item count, parsed without binary floating-point rounding. */
    public static int count(String value) {
        try {
            // intValueExact accepts "64.0" and "1e3" (1000), but throws for "1.5" or for values
            // outside the int range.
            int count = new BigDecimal(value).intValueExact();
            if (count < 1) throw new IllegalArgumentException("Item count must be positive");
            return count;
        } catch (ArithmeticException | NumberFormatException error) {
            throw new IllegalArgumentException("Item count must be a positive 32-bit integer", error);
        }
    }

    /**
     * Number of stacks after adding count items at maxCount items per stack, computed in long
     * arithmetic and capped by the stack ceiling.
     */
    public static int addStacks(int used, int count, int maxCount) {
        if (used < 0 || used > MAX_STACKS || count < 1 || maxCount < 1)
            throw new IllegalArgumentException("Invalid wish stack count");
        // Ceiling division in long arithmetic: 65 items at 64 per stack makes 2 stacks, and a
        // count near Integer.MAX_VALUE cannot overflow.
        long total = (long) used + ((long) count + maxCount - 1) / maxCount;
        if (total > MAX_STACKS)
            throw new IllegalArgumentException("A wish can grant at most " + MAX_STACKS + " stacks");
        return (int) total;
    }

    private GrantLimits() {}
}
