package dev.drasafen.runtime;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

/**
 * Step and time budget for generated code. {@link #check} throws once an armed budget runs out
 * of steps or passes its hard deadline; outside an armed budget it only logs a limited number
 * of calls.
 */
public final class RuntimeBudget {
    /**
     * Per-thread budget state, null when no budget is armed.
     */
    private static final ThreadLocal<long[]> ACTIVE = new ThreadLocal<>();

    // {deadlineNanos, stepsLeft, depth, cpuTimed, frameDeadlineNanos, softNoted} (depth lets budgets nest)
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    /**
     * Returns -1 when thread CPU time is unsupported or disabled, and start() then falls back to
     * the wall clock.
     */
    private static long cpuTime() { return THREADS.isCurrentThreadCpuTimeSupported() && THREADS.isThreadCpuTimeEnabled() ? THREADS.getCurrentThreadCpuTime() : -1; }

    /** Thrown when generated code runs out of steps or time in one budget. */
    public static final class Exceeded extends IllegalStateException {
        private Exceeded(String message) { super(message); }
    }

    /**
     * Default budget of 20 ms and 100,000 steps on the wall clock; the hard deadline is max(1 s,
     * 50 × 20 ms), which is 1 s.
     */
    public static void begin() { start(20_000_000L, 100_000L, false); }

    /**
     * CPU-timed budget whose soft and hard deadlines are the same, so running past nanos throws.
     * Without CPU time it behaves like the wall-clock case.
     */
    public static void begin(long nanos, long steps) { start(nanos, steps, true); }

    private static void start(long nanos, long steps, boolean cpu) {
        long[] active = ACTIVE.get();
        // A nested begin only raises the depth, and the outer budget's limits stay in force.
        if (active != null) { active[2]++; return; }
        long time = cpu ? cpuTime() : -1;
        boolean clock = time < 0;
        long now = clock ? System.nanoTime() : time;
        ACTIVE.set(new long[]{now + nanos, steps, 1, clock ? 0 : 1,
                clock ? now + Math.max(1_000_000_000L, nanos * 50L) : now + nanos, 0});
    }

    private static final AtomicInteger SOFT = new AtomicInteger();

    /**
     * Must pair with begin(); the state is removed only when the outermost budget ends.
     */
    public static void end() { long[] active = ACTIVE.get(); if (active != null && --active[2] == 0L) ACTIVE.remove(); }

    private static final AtomicInteger OUTSIDE = new AtomicInteger();

    public static void check() {
        long[] budget = ACTIVE.get();
        if (budget == null) {
            // No armed budget: the call is allowed and only the first few are logged.
            if (OUTSIDE.get() < 20 && OUTSIDE.incrementAndGet() <= 20) {
                List<String> callers = StackWalker.getInstance().walk(frames -> frames.skip(1).limit(3)
                        .map(f -> f.getClassName() + "." + f.getMethodName()).toList());
                LoggerFactory.getLogger("DrasaFen").warn("Generated code ran outside a game callback (allowed): {}", String.join(" < ", callers));
            }
            return;
        }
        // Each call uses one step, and running out throws even between clock reads.
        if (--budget[1] < 0) throw new Exceeded("Behavior ran too many steps in one event (a loop that never ends?)");
        // The clock is read only when the remaining step count is a multiple of 64.
        if (budget[1] % 64 != 0) return; // amortize the clock reads
        long now = budget[3] == 1 ? cpuTime() : System.nanoTime(); // wall clock only if CPU time is unavailable
        if (now > budget[4]) throw new Exceeded(budget[3] == 1 ? "Behavior exceeded its frame budget" : "Behavior ran longer than one second in one event");
        // The soft flag makes this notice fire at most once per budget.
        if (now > budget[0] && budget[5] == 0) { budget[5] = 1;
            // soft signal (never throws): noted once per budget and logged at most 30 times overall
            if (SOFT.get() < 30 && SOFT.incrementAndGet() <= 30) {
                List<String> callers = StackWalker.getInstance().walk(frames -> frames.skip(1).limit(2)
                    .map(f -> f.getClassName() + "." + f.getMethodName()).toList());
                LoggerFactory.getLogger("DrasaFen").info("Generated code ran past its time budget (soft, continuing): {}", String.join(" < ", callers));
            }
        }
    }

    private RuntimeBudget() {}
}
