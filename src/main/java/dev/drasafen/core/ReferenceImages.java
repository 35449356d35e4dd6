/*
 * Loads up to three PNG reference images for a creation request from a drasafen-references
 * directory under the config directory. forRequest reads the images.json manifest and scores each
 * entry with ReferenceQuery, adding a bonus for interface entries. It sorts the candidates and
 * then picks them in order, keeping to one group and skipping repeated digests. For each pick,
 * read checks the path, size, leading bytes, SHA-256 digest and dimensions, then builds a caption
 * and a base64 data URL. A failure at any step yields fewer images or none, never an exception.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Bounded reading of the optional reference image store.
 *
 * <p>It reads only a regular PNG named by the validated manifest, byte-verifies it
 * against the manifest digest, dimension-checks it, and returns it as a data URL
 * with a caption naming its source.</p>
 */
public final class ReferenceImages {
    private static final int MAX_IMAGES = 3;
    private static final int MAX_FILE_BYTES = 1024 * 1024;
    private static final int MAX_DIMENSION = 512;
    private static final int MAX_MANIFEST_BYTES = 256 * 1024;
    /**
     * The first eight bytes of every file must equal this array exactly; read compares them one by
     * one before hashing.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    public record Image(String id, String caption, String dataUrl) {}

    /**
     * Score already includes the interface bonus, and group comes from the query match; it is used
     * to keep a selection within one group.
     */
    private record Candidate(JsonObject spec, int score, String id, String group) {}

    /**
     * Returns an empty list when configDir is null, the directory is missing, or the manifest lies
     * outside the root or is too large; IOException and RuntimeException are caught, so callers
     * never see a failure.
     */
    public static List<Image> forRequest(Path configDir, String request) {
        if (configDir == null) return List.of();
        ArrayList<Image> images = new ArrayList<>();
        try {
            Path root = configDir.resolve("drasafen-references");
            if (!Files.isDirectory(root)) return List.of();
            // Symlinks are resolved here so that the later startsWith checks compare real paths.
            root = root.toRealPath();
            Path manifest = root.resolve("images.json").toRealPath();
            // The manifest's real path must stay inside the real root, so a symlinked manifest
            // pointing elsewhere is rejected.
            if (!manifest.startsWith(root) || Files.size(manifest) > MAX_MANIFEST_BYTES) return List.of();
            JsonElement parsed = JsonParser.parseString(
                    Files.readString(manifest, StandardCharsets.UTF_8));
            // Accepts either a bare array or an object with an images array; any other root throws
            // and is caught by the outer handler, giving an empty list.
            JsonArray array = parsed.isJsonArray() ? parsed.getAsJsonArray() : parsed.getAsJsonObject().getAsJsonArray("images");
            if (array == null) return List.of();
            // The same query as the text reference cards ranks the image entries.
            ReferenceQuery query = ReferenceQuery.of(request);
            ArrayList<Candidate> candidates = new ArrayList<>();
            int seen = 0;
            for (JsonElement element : array) {
                // seen is incremented before the try, so malformed entries also count toward the
                // 128-entry cap.
                if (seen++ >= 128) break;
                try {
                    JsonObject spec = element.getAsJsonObject();
                    String id = string(spec, "id");
                    // The required_topics gate runs before scoring, so an entry rejected here is
                    // never scored.
                    if (!query.allows(spec.get("required_topics"))) continue;
                    List<String> topics = strings(spec, "topics");
                    List<String> groups = strings(spec, "reference_group_ids");
                    ReferenceQuery.Match match = query.match(
                            topics, groups, id + " " + string(spec, "source_path"),
                            ReferenceQuery.Use.IMAGE);
                    int score = match.score();
                    // Entries with a zero score or a blank id are dropped; an interface entry
                    // scoring 5 is ranked as 7.
                    if (score > 0 && !id.isBlank()) {
                        candidates.add(new Candidate(spec, score + (isInterface(spec) ? 2 : 0), id, match.group()));
                    }
                } catch (RuntimeException ignored) {
                    // A malformed image entry is skipped.
                }
            }
            // Highest score comes first, and equal scores fall back to ascending id; two entries
            // at 7 with ids a and b give a then b.
            candidates.sort(Comparator.comparingInt(Candidate::score).reversed()
                    .thenComparing(Candidate::id));
            HashSet<String> selected = new HashSet<>();
            // Group stays null until the first read succeeds, so a candidate that fails to read
            // does not fix the group.
            String group = null;
            for (Candidate candidate : candidates) {
                if (images.size() >= MAX_IMAGES) break;
                // Once an image is chosen, only images of the same group are added.
                if (group != null && !candidate.group().equals(group)) continue;
                // Identical pixels listed under several entries are sent only once.
                String digest = string(candidate.spec(), "sha256").toLowerCase(Locale.ROOT);
                if (selected.contains(digest)) continue;
                try {
                    Image image = read(root, candidate);
                    if (image != null) {
                        images.add(image);
                        // The digest and group are recorded only after a successful read, so a
                        // failed candidate does not block a later one with the same digest.
                        selected.add(digest);
                        group = candidate.group();
                    }
                } catch (IOException | RuntimeException ignored) {
                    // An unavailable or unsafe image is skipped.
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Creation continues without reference images.
        }
        return List.copyOf(images);
    }

    /**
     * Returns null when any manifest or file check fails; toRealPath throws IOException for a
     * missing file, and forRequest catches it.
     */
    private static Image read(Path root, Candidate candidate) throws IOException {
        JsonObject spec = candidate.spec();
        String relative = string(spec, "path");
        String sha = string(spec, "sha256");
        String sourceUrl = string(spec, "source_url");
        // The path must be non-blank and end in .png in any case, the digest must be exactly 64
        // hex characters, and the source URL must use https.
        if (relative.isBlank() || !relative.toLowerCase(Locale.ROOT).endsWith(".png")
                || !sha.matches("[0-9a-fA-F]{64}") || !sourceUrl.startsWith("https://")) {
            return null;
        }
        // Absolute paths and any .. component are rejected before the path is resolved against the
        // root.
        Path path = Path.of(relative);
        if (path.isAbsolute()) return null;
        for (Path part : path) {
            if (part.toString().equals("..")) return null;
        }
        // The path is resolved to its real path again, so a symlink inside the store that points
        // outside the root fails the startsWith check.
        Path real = root.resolve(path).toRealPath();
        if (!real.startsWith(root) || !Files.isRegularFile(real)
                || Files.size(real) > MAX_FILE_BYTES) {
            return null;
        }
        byte[] bytes = Files.readAllBytes(real);
        // The length is checked again after reading, because the file can change between the size
        // query and the read.
        if (bytes.length > MAX_FILE_BYTES || bytes.length < PNG.length) return null;
        for (int i = 0; i < PNG.length; i++) {
            if (bytes[i] != PNG[i]) return null;
        }
        try {
            String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            // The hash covers the whole file and is compared case-insensitively with the manifest
            // value.
            if (!actual.equalsIgnoreCase(sha)) return null;
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(impossible);
        }
        int width;
        int height;
        // Width and height are taken from the header, and read(0) then decodes the full image, so
        // files that are not decodable are also rejected.
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(input, true, true);
                width = reader.getWidth(0);
                height = reader.getHeight(0);
                if (width < 1 || height < 1 || width > MAX_DIMENSION || height > MAX_DIMENSION
                        || reader.read(0) == null) return null;
            } finally {
                // Disposing in finally frees the reader even on the early null return.
                reader.dispose();
            }
        }
        String commit = string(spec, "source_commit");
        String sourcePath = string(spec, "source_path");
        boolean gui = isInterface(spec);
        // A non-interface entry gives, for example, STYLE REFERENCE sword (16x16). followed by the
        // style advice and the source URL; the optional commit and path are appended after that.
        String caption = (gui ? "INTERFACE REFERENCE " : "STYLE REFERENCE ")
                + candidate.id() + " (" + width + "x" + height + "). "
                + (gui ? "Study input/output/fuel roles, resource bars, progress and control layout together with source code; this may be a background or widget atlas rather than a complete screen. "
                : "Study only relevant silhouette, material roles and shading. ")
                + "Preserve the requested identity and art direction; author original pixels, not the source mod's palette or ornaments. Source: " + sourceUrl;
        if (!commit.isBlank()) caption += " @ " + commit;
        if (!sourcePath.isBlank()) caption += "; path " + sourcePath;
        // The caption is cut to 1000 characters, which can drop the trailing commit or path on a
        // long caption.
        caption = caption.length() > 1000 ? caption.substring(0, 1000) : caption;
        return new Image(candidate.id(), caption,
                "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes));
    }

    /**
     * Returns an empty string for a missing or non-primitive value; numbers and booleans come back
     * as text.
     */
    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /**
     * Non-primitive items are skipped; the returned list is mutable.
     */
    private static List<String> strings(JsonObject spec, String key) {
        ArrayList<String> out = new ArrayList<>();
        JsonElement array = spec.get(key);
        if (array != null && array.isJsonArray()) {
            for (JsonElement item : array.getAsJsonArray()) if (item.isJsonPrimitive()) out.add(item.getAsString());
        }
        return out;
    }

    /** Static upstream metadata, not prompt expansion, is the authority for this visual category. */
    private static boolean isInterface(JsonObject spec) {
        String path = string(spec, "source_path");
        // An entry is an interface entry only if it has a gui, interface or screen topic in any
        // case, and its source_path is blank or contains /gui/.
        return strings(spec, "topics").stream().anyMatch(topic -> Set.of("gui", "interface", "screen")
                .contains(topic.toLowerCase(Locale.ROOT)))
                && (path.isBlank() || path.contains("/gui/"));
    }

    private ReferenceImages() {}
}
