/*
 * Builds a class-path list from a libraries folder. jars() walks the folder and keeps real jar
 * files other than sources and javadoc. It groups them by artifact directory and keeps the jars of
 * the version directory that compareVersions ranks highest. Nothing is cached, so each call walks
 * the folder again.
 */
package dev.drasafen.runtime;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Library jars of a dedicated server, for the runtime compiler's class path. The server keeps
 * them in a Maven-style tree, {@code libraries/<group path>/<artifact>/<version>/<file>.jar}; the
 * game launched through a loader does not put them all on java.class.path.
 */
public final class CompilerLibraries {
    /** Deep enough for long group ids such as com/google/code/gson/gson/2.x. */
    private static final int MAX_DEPTH = 16;

    /**
     * Every jar below librariesDir, one per artifact directory (the newest version when several
     * are present), in a stable order. Source and javadoc jars are skipped. A missing directory
     * gives an empty list.
     */
    public static Iterable<Path> jars(Path librariesDir) throws IOException {
        if (librariesDir == null || !Files.isDirectory(librariesDir)) return List.of();
        List<Path> found;
        // The walk stops at MAX_DEPTH levels and is closed by the try, which releases its
        // directory handles; sorting the paths makes the result the same on every run.
        try (Stream<Path> walk = Files.walk(librariesDir, MAX_DEPTH)) {
            found = walk.filter(path -> {
                String name = path.getFileName().toString();
                return name.endsWith(".jar") && !name.endsWith("-sources.jar")
                        && !name.endsWith("-javadoc.jar") && Files.isRegularFile(path);
            }).sorted().toList();
        } catch (UncheckedIOException unreadable) {
            // Files.walk reports a folder it cannot read while iterating.
            throw unreadable.getCause();
        }
        // Keyed by the artifact directory (the parent of the version directory). Jars lying
        // directly in librariesDir or one level below have no such layout and are all kept.
        Map<Path, List<Path>> byArtifact = new LinkedHashMap<>();
        List<Path> loose = new ArrayList<>();
        for (Path jar : found) {
            // Examples: libraries/a.jar has 1 name and libraries/x/a.jar has 2, so both are loose;
            // libraries/g/art/1.0/art-1.0.jar has 4 and is grouped under libraries/g/art.
            if (librariesDir.relativize(jar).getNameCount() < 3) loose.add(jar);
            else byArtifact.computeIfAbsent(jar.getParent().getParent(), k -> new ArrayList<>()).add(jar);
        }
        // Loose jars come first, then artifacts in the order their first jar appeared in the
        // sorted walk.
        List<Path> out = new ArrayList<>(loose);
        for (List<Path> versions : byArtifact.values()) {
            // orElseThrow cannot fail, since every list in the map got at least one jar.
            Path newest = versions.stream()
                    .max(Comparator.comparing((Path jar) -> jar.getParent().getFileName().toString(),
                            CompilerLibraries::compareVersions)).orElseThrow();
            // Several jars in the newest version directory (classifiers) are all kept.
            for (Path jar : versions) if (jar.getParent().equals(newest.getParent())) out.add(jar);
        }
        return List.copyOf(out);
    }

    /**
     * Compares dotted versions part by part, numerically where both parts are numbers: 9.10
     * sorts after 9.9. After a common prefix, an extra numeric part is newer (1.0.1 after 1.0)
     * and an extra qualifier is older (1.0-beta before 1.0).
     */
    private static int compareVersions(String a, String b) {
        String[] left = a.split("[.\\-+_]"), right = b.split("[.\\-+_]");
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            // At most 18 digits, so parseLong cannot overflow; longer digit runs are compared as
            // text.
            boolean leftNumber = left[i].matches("\\d{1,18}"), rightNumber = right[i].matches("\\d{1,18}");
            // A number outranks a qualifier in the same place: 1.0.1 is newer than 1.0-beta.
            int order = leftNumber && rightNumber ? Long.compare(Long.parseLong(left[i]), Long.parseLong(right[i]))
                    : leftNumber != rightNumber ? (leftNumber ? 1 : -1) : left[i].compareTo(right[i]);
            if (order != 0) return order;
        }
        if (left.length == right.length) return 0;
        // The first part the shorter version lacks decides: 1.0 against 1.0.1 has extra part 1, a
        // number, so 1.0 is older and the result is -1; 1.0-beta against 1.0 has extra beta, so
        // 1.0-beta is older.
        String extra = left.length > right.length ? left[right.length] : right[left.length];
        int longerIsNewer = extra.matches("\\d+") ? 1 : -1;
        return left.length > right.length ? longerIsNewer : -longerIsNewer;
    }

    private CompilerLibraries() {}
}
