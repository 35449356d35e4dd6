/*
 * Filters the Chromium launch arguments, dropping any switch listed in REMOVED. A switch matches
 * either as its whole text or as its name before '='. Matching ignores case and surrounding
 * spaces, but the arguments that are kept pass through in their original form.
 */
package dev.drasafen.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Startup arguments for the optional embedded Chromium (MCEF). Generated panels may open any
 * https page in it, so switches that weaken the browser's own protections are removed before
 * Chromium starts; every other argument is passed through unchanged and in order.
 */
public final class BrowserSecurity {
    /**
     * Switch names (without a value) that turn off same-origin rules, certificate checks, site
     * isolation or local file protection, or open a debugging port other local programs could
     * drive.
     */
    private static final Set<String> REMOVED = Set.of(
            "--disable-web-security",
            "--allow-running-insecure-content",
            "--ignore-certificate-errors",
            "--ignore-certificate-errors-spki-list",
            "--ignore-ssl-errors",
            "--allow-insecure-localhost",
            "--allow-file-access-from-files",
            "--allow-universal-access-from-files",
            "--disable-site-isolation-trials",
            "--disable-features=isolateorigins,site-per-process",
            "--user-data-dir-allow-unsafe",
            "--remote-debugging-port",
            "--remote-debugging-address",
            "--remote-debugging-pipe",
            "--remote-allow-origins",
            "--reduce-security-for-testing");

    /** Returns a new array without the weakening switches; null yields an empty array. */
    public static String[] arguments(String[] flags) {
        if (flags == null) return new String[0];
        List<String> kept = new ArrayList<>(flags.length);
        for (String flag : flags) {
            // Null entries are dropped rather than passed on to Chromium.
            if (flag == null) continue;
            // The normalized form is used only for matching. The original flag is what gets kept.
            String normalized = flag.strip().toLowerCase(Locale.ROOT);
            // "--remote-debugging-port=9222" is matched by its name; the whole text is tried
            // first so multi-value forms such as --disable-features=... match exactly.
            int value = normalized.indexOf('=');
            // value > 0 rules out an argument that starts with '='. For example,
            // "--Remote-Debugging-Port=9222" is dropped because its name is listed, while
            // --disable-features with any other value is kept.
            if (REMOVED.contains(normalized) || value > 0 && REMOVED.contains(normalized.substring(0, value)))
                continue;
            kept.add(flag);
        }
        return kept.toArray(String[]::new);
    }

    private BrowserSecurity() {}
}
