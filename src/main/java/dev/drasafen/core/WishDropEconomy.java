/*
 * Decides whether a player earns a wish drop from a source, and keeps the per-player history that
 * shapes later odds. Config holds base chances, tier weights and limits, and checked() validates
 * them. chance() multiplies a source's base probability by lifetime scarcity and a per-region
 * repeat penalty. roll() takes a cached or freshly loaded Profile, finds the Window for the source
 * and region, and asks a ChancePolicy for the probability. It counts the attempt and compares the
 * caller's random value, saving the profile at once only on success and otherwise leaving it dirty
 * until flush(). claimChest and claimVault record opened positions per region in JSON receipt
 * files.
 */
package dev.drasafen.core;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class WishDropEconomy {
    /**
     * Kinds of drop origin. key() turns each into the lowercase string used in sourceChances and
     * tierWeights, while roll() uses the upper-case name in repeat-window keys.
     */
    public enum Source {
        HOSTILE,
        ELITE,
        BOSS,
        CHEST,
        TREASURE,
        ENCOUNTER,
        CAMP,
        CAMP_TREASURE,
        VAULT,
        OMINOUS_VAULT
    }

    /**
     * Settings deserialized from JSON. The public fields are read directly, so call checked()
     * after any change to enforce their ranges.
     */
    public static class Config {
        public boolean enabled = true;
        public boolean starterWish = false;
        public boolean difficultyScaling = false;
        public boolean lifetimeScarcity = true;
        public boolean repeatPenalty = true;
        public double dropMultiplier = 1.0;
        /**
         * Optional per-source overrides keyed by key(source), each holding four probabilities
         * indexed by difficulty 0..3. A source without an entry falls back to its single chance
         * field.
         */
        public Map<String, double[]> sourceChances = new LinkedHashMap<>();
        /**
         * Per-source Minor, Great and Legendary weights in percent, which must sum to 100. Sources
         * without an entry use {0, 100, 0}, which always yields tier 2.
         */
        public Map<String, double[]> tierWeights = new LinkedHashMap<>();
        public double hostileChance = 0.0025, eliteChance = 0.03, bossChance = 0.20, chestChance = 0.08,
                treasureChance = 0.15;
        /**
         * The JSON name shrineChance is also accepted when reading.
         */
        @SerializedName(value = "encounterChance", alternate = "shrineChance")
        public double encounterChance = 0.35;
        public double campChance = 0.015, campTreasureChance = 0.04,
                vaultChance = 0.08, ominousVaultChance = 0.16, earnedPerDifficultyStep = 2.0;
        public int regionBlocks = 128, hostileGraceKills = 20;
        /**
         * Seven days by default. A repeat window left idle at least this long starts counting
         * attempts from zero again.
         */
        public long repeatRecoverySeconds = 7L * 24 * 60 * 60;

        /**
         * Throws IllegalArgumentException on the first out-of-range value and returns this, so it
         * can be chained after construction or deserialization.
         */
        public Config checked() {
            if (!Double.isFinite(dropMultiplier) || dropMultiplier < 0 || dropMultiplier > 10)
                throw new IllegalArgumentException("Wish multiplier must be 0..10");
            validate(sourceChances, 4, 1.0, false);
            validate(tierWeights, 3, 100.0, true);
            for (double p : new double[] {
                    hostileChance, eliteChance, bossChance, chestChance, treasureChance,
                    encounterChance, campChance, campTreasureChance, vaultChance, ominousVaultChance })
                if (!Double.isFinite(p) || p < 0 || p > 1)
                    throw new IllegalArgumentException("Wish drop probabilities must be between 0 and 1");
            if (!Double.isFinite(earnedPerDifficultyStep) || earnedPerDifficultyStep <= 0
                    || earnedPerDifficultyStep > 1000 || regionBlocks < 16 || regionBlocks > 4096
                    || hostileGraceKills < 1 || hostileGraceKills > 10000
                    || repeatRecoverySeconds < 60 || repeatRecoverySeconds > 366L * 24 * 60 * 60)
                throw new IllegalArgumentException("Invalid wish drop progression settings");
            return this;
        }

        public double base(Source source) {
            return switch (source) {
                case HOSTILE -> hostileChance;
                case ELITE -> eliteChance;
                case BOSS -> bossChance;
                case CHEST -> chestChance;
                case TREASURE -> treasureChance;
                case ENCOUNTER -> encounterChance;
                case CAMP -> campChance;
                case CAMP_TREASURE -> campTreasureChance;
                case VAULT -> vaultChance;
                case OMINOUS_VAULT -> ominousVaultChance;
            };
        }

        /**
         * Checks an override map. It may hold at most one entry per Source, and each key must
         * equal key() of some source. Each array must have exactly size values, each within
         * 0..max. When sum is set, the values must also total 100 to within 1e-7.
         */
        private static void validate(Map<String, double[]> values, int size, double max, boolean sum) {
            if (values == null || values.size() > Source.values().length) throw new IllegalArgumentException("Invalid wish source settings");
            for (var entry : values.entrySet()) {
                if (entry.getKey() == null || Arrays.stream(Source.values()).noneMatch(source -> key(source).equals(entry.getKey())))
                    throw new IllegalArgumentException("Unknown wish source");
                double[] v = entry.getValue();
                if (v == null || v.length != size) throw new IllegalArgumentException("Invalid wish source values");
                double total = 0;
                for (double value : v) {
                    if (!Double.isFinite(value) || value < 0 || value > max) throw new IllegalArgumentException("Wish values are outside their range");
                    total += value;
                }
                if (sum && Math.abs(total - 100) > 1.0E-7)
                    throw new IllegalArgumentException("Minor, Great and Legendary weights must total 100%");
            }
        }

        public static String key(Source source) {
            return source.name().toLowerCase(Locale.ROOT);
        }

        /**
         * With difficultyScaling off, index 2 is read whatever difficulty is passed, so an entry
         * of {0.01, 0.02, 0.03, 0.04} yields 0.03.
         */
        public double base(Source source, int difficulty) {
            if (difficulty < 0 || difficulty > 3) throw new IllegalArgumentException("Difficulty must be 0..3");
            double[] values = sourceChances.get(key(source));
            return values == null ? base(source)
                    : values[difficultyScaling ? difficulty : 2];
        }

        /**
         * A missing entry is created filled with the flat base chance. A negative difficulty sets
         * all four slots; otherwise only that index is set, and an index above 3 makes the array
         * access throw.
         */
        public void chance(Source source, int difficulty, double probability) {
            double[] values = sourceChances.computeIfAbsent(key(source),
                    k -> new double[] { base(source), base(source), base(source), base(source) });
            if (difficulty < 0) Arrays.fill(values, probability);
            else values[difficulty] = probability;
        }

        public double[] tiers(Source source) {
            // Returns a clone, so callers cannot alter the stored weights.
            return tierWeights.getOrDefault(key(source), new double[] { 0, 100, 0 }).clone();
        }

        /**
         * Weights are stacked from Legendary down. With {60, 30, 10}, a roll below 0.10 gives tier
         * 3, a roll below 0.40 gives tier 2, and anything else gives tier 1. Starter drops are
         * always tier 1.
         */
        public int tier(Source source, boolean starter, double random) {
            if (!Double.isFinite(random) || random < 0 || random >= 1)
                throw new IllegalArgumentException("Tier roll must be in [0,1)");
            if (starter) return 1;

            double[] weights = tiers(source);
            return random < weights[2] / 100 ? 3
                    : random < (weights[2] + weights[1]) / 100 ? 2 : 1;
        }

        /**
         * A guaranteed first wish applies only while drops are active and starterWish is set.
         * Nothing may have been earned yet, and the source must be a chest, camp or camp treasure.
         */
        public boolean starter(Source source, long earned) {
            return enabled && dropMultiplier > 0 && starterWish && earned == 0
                    && (source == Source.CHEST || source == Source.CAMP || source == Source.CAMP_TREASURE);
        }

        public Config copy() {
            // Round-trips through JSON to get an independent, validated copy.
            return Discovery.JSON.fromJson(Discovery.JSON.toJson(this), Config.class).checked();
        }

        public void save(Path file) throws IOException {
            checked();
            Catalog.atomicWrite(file, Discovery.JSON.toJson(this));
        }

        /**
         * grindy is a default Config whose empty tierWeights map is filled from a fresh
         * SoloWishPolicy.Config.
         */
        public static Config preset(String name) {
            return switch (name) {
                case "vanilla" -> new SoloWishPolicy.Config();
                case "grindy" -> {
                    Config c = new Config();
                    c.tierWeights.putAll(new SoloWishPolicy.Config().tierWeights);
                    yield c;
                }
                default -> throw new IllegalArgumentException("Unknown wish preset");
            };
        }

        /**
         * A missing file is created with defaults. Runtime errors from parsing or checked() become
         * an IOException without rewriting the existing file. The size limit throws its
         * IOException directly.
         */
        public static Config load(Path configFile) throws IOException {
            try {
                if (Files.notExists(configFile)) {
                    Config result = new Config();
                    Catalog.atomicWrite(configFile, Discovery.JSON.toJson(result));
                    return result;
                }
                if (Files.size(configFile) > 65_536) throw new IOException("Oversized wish-drop config");
                Config result = Discovery.JSON.fromJson(Files.readString(configFile), Config.class);
                if (result == null) throw new IllegalArgumentException();
                return result.checked();
            } catch (RuntimeException e) {
                throw new IOException("Invalid wish-drop config; original file retained");
            }
        }
    }

    /**
     * Repeat tracking for one source in one region. last is the latest roll time in epoch
     * milliseconds, and attempts counts rolls since the last reset.
     */
    public static final class Window {
        public long last;
        public int attempts;
    }

    public static final class Profile {
        public long earned;
        /**
         * Keyed by source name and region. roll() caps the map at 2048 entries, and profile()
         * rejects files with more.
         */
        public Map<String, Window> repeats = new LinkedHashMap<>();
    }

    /**
     * Given lifetime earned wishes and prior attempts in the current window, returns a
     * probability. roll() requires it to be finite and within 0..1.
     */
    @FunctionalInterface
    public interface ChancePolicy {
        double chance(long earned, int attempts);
    }

    private final Path root;
    private Config config;
    /**
     * Profiles are loaded lazily and kept for the life of this object. dirty holds owners whose
     * window changes are not yet saved.
     */
    private final Map<UUID, Profile> profiles = new HashMap<>();
    private final Set<UUID> dirty = new HashSet<>();
    /**
     * Receipt cache keyed by namespace and region, kept in insertion order so the oldest loaded
     * region is evicted first.
     */
    private final Map<String, Set<String>> chests = new LinkedHashMap<>();

    public WishDropEconomy(Path root, Config config) {
        this.root = Objects.requireNonNull(root);
        this.config = Objects.requireNonNull(config).checked();
    }

    public Config config() {
        return config;
    }

    /**
     * Region size is frozen because repeat-window keys and receipt file names embed region
     * coordinates computed with it. Pending profile changes are flushed before the swap, so a
     * failed flush leaves the old config in place.
     */
    public synchronized void configure(Config replacement) throws IOException {
        replacement.checked();
        if (replacement.regionBlocks != config.regionBlocks)
            throw new IllegalArgumentException("regionBlocks cannot change for existing acquisition history");
        flush();
        config = replacement;
    }

    /**
     * Uses difficulty 2, the same slot base() reads when scaling is off.
     */
    public static double chance(Config config, Source source, long earned, int previousAttempts) {
        return chance(config, source, 2, earned, previousAttempts);
    }

    /**
     * Example with defaults: an ELITE source (0.03) after 2 earlier attempts gives repetition
     * 0.25. Earned 6 with step 2 gives scarcity 1/sqrt(4) = 0.5. Together that is 0.03 * 0.5 *
     * 0.25 = 0.00375, and the product is capped at 1.
     */
    public static double chance(Config config, Source source, int difficulty, long earned, int previousAttempts) {
        if (!config.enabled || config.dropMultiplier == 0) return 0;
        if (config.starter(source, earned)) return 1;

        double repetition = switch (source) {
            // Hostile kills carry no penalty during the first hostileGraceKills attempts, then
            // decay slowly. With 20 grace kills, 19 prior attempts gives factor 1, and 39 gives
            // 1/sqrt(2), about 0.71.
            case HOSTILE -> 1 / Math.sqrt(1
                    + (double) Math.max(0, previousAttempts - config.hostileGraceKills + 1) / config.hostileGraceKills);
            // Halves per prior attempt, bottoming out at 1/16 after four.
            case ELITE, BOSS, ENCOUNTER ->
                Math.pow(0.5, Math.min(4, Math.max(0, previousAttempts)));
            case CHEST, TREASURE, CAMP, CAMP_TREASURE, VAULT, OMINOUS_VAULT ->
                1.0;
        };
        // A negative earned count is treated as zero.
        double scarcity = config.lifetimeScarcity
                ? 1 / Math.sqrt(1 + Math.max(0, earned) / config.earnedPerDifficultyStep)
                : 1.0;
        return Math.min(1.0, config.base(source, difficulty) * config.dropMultiplier * scarcity
                * (config.repeatPenalty ? repetition : 1.0));
    }

    /**
     * Null becomes the empty string because sets from Set.of throw NullPointerException on
     * contains(null).
     */
    public static boolean eligibleOrigin(String origin) {
        return Set.of("NATURAL", "CHUNK_GENERATION", "STRUCTURE", "EVENT", "TRIGGERED", "PATROL", "REINFORCEMENT")
                .contains(origin == null ? "" : origin);
    }

    public static boolean excludedOrigin(String origin) {
        return Set.of("SPAWNER", "TRIAL_SPAWNER", "SPAWN_EGG", "COMMAND", "DISPENSER", "BUCKET", "BREEDING")
                .contains(origin == null ? "" : origin);
    }

    /**
     * Region key: the first 16 characters of the dimension hash plus floor-divided block
     * coordinates. With 128-block regions, x = -1 falls in region -1 and x = 127 in region 0.
     */
    private String region(String dimension, int x, int z) {
        return Discovery.hash(dimension).substring(0, 16) + ":"
                + Math.floorDiv(x, config.regionBlocks) + ":" + Math.floorDiv(z, config.regionBlocks);
    }

    public synchronized long earned(UUID owner) throws IOException {
        return profile(owner).earned;
    }

    /**
     * Rolls with the default chance at difficulty 2 under the current config.
     */
    public synchronized boolean roll(UUID owner, Source source, String dimension, int x, int z, double random,
            long utcMillis) throws IOException {
        return roll(owner, source, dimension, x, z, random, utcMillis,
                (earned, attempts) -> chance(config, source, earned, attempts));
    }

    public synchronized boolean roll(UUID owner, Source source, String dimension, int x, int z, double random,
            long utcMillis, ChancePolicy policy) throws IOException {
        if (!config.enabled) return false;
        if (owner == null || source == null || dimension == null || !Double.isFinite(random) || random < 0
                || random >= 1 || utcMillis < 0) throw new IllegalArgumentException("Invalid drop roll");
        Profile p = profile(owner);
        // ENCOUNTER windows use the label SHRINE instead of the enum name.
        String key = (source == Source.ENCOUNTER ? "SHRINE" : source.toString()) + ":" + region(dimension, x, z);
        Window w = p.repeats.computeIfAbsent(key, k -> new Window());
        // The window resets only when time has moved forward by at least repeatRecoverySeconds. An
        // earlier timestamp never resets it, and never moves last backward.
        if (utcMillis >= w.last && utcMillis - w.last >= config.repeatRecoverySeconds * 1000) w.attempts = 0;
        // The policy sees the attempt count from before this roll.
        double chance = policy.chance(p.earned, w.attempts);
        if (!Double.isFinite(chance) || chance < 0 || chance > 1)
            throw new IllegalArgumentException("Invalid effective drop probability");
        w.last = Math.max(w.last, utcMillis);
        // The attempt counts whether or not the roll succeeds, capped at the one million that
        // profile() accepts on load.
        w.attempts = Math.min(1_000_000, w.attempts + 1);

        // A miss only marks the profile dirty; it reaches disk on a later success or flush().
        dirty.add(owner);
        // Evict the least recently used region other than the one just rolled.
        if (p.repeats.size() > 2048)
            p.repeats.remove(p.repeats.entrySet().stream()
                    .filter(entry -> !entry.getKey().equals(key))
                    .min(Comparator.comparingLong(entry -> entry.getValue().last))
                    .orElseThrow()
                    .getKey());
        if (random >= chance) return false;

        // addExact throws ArithmeticException instead of wrapping. If the save fails, the
        // increment is undone but the attempt stays recorded and the owner stays dirty.
        p.earned = Math.addExact(p.earned, 1);
        try {
            save(owner, p);
        } catch (IOException e) {
            p.earned--;
            throw e;
        }
        dirty.remove(owner);
        return true;
    }

    /**
     * One chests namespace is shared by all players, so each position pays out once overall.
     */
    public synchronized boolean claimChest(String dimension, int x, int y, int z) throws IOException {
        return claimContainer("chests", dimension, x, y, z);
    }

    /**
     * Each opener gets its own namespace, so the same vault can be claimed once per player.
     */
    public synchronized boolean claimVault(UUID player, String dimension, int x, int y, int z) throws IOException {
        Objects.requireNonNull(player, "Vault opener");
        return claimContainer("vaults/" + player, dimension, x, y, z);
    }

    /**
     * Returns true only the first time a position is claimed in a namespace. A region's receipts
     * are read into the cache once and validated, then rewritten as a sorted JSON array after each
     * new claim. If the write fails, the position is removed again so it can be retried.
     */
    private boolean claimContainer(String namespace, String dimension, int x, int y, int z) throws IOException {
        Objects.requireNonNull(dimension, "Dimension");
        String region = region(dimension, x, z), cacheKey = namespace + ":" + region,
                position = x + ":" + y + ":" + z;
        Set<String> seen = chests.get(cacheKey);
        Path file = root.resolve(namespace).resolve(region.replace(':', '_') + ".json");
        if (seen == null) {
            seen = new HashSet<>();
            if (Files.exists(file)) {
                if (Files.size(file) > 2_000_000) throw new IOException("Oversized chest receipt file");
                try {
                    String[] values = Discovery.JSON.fromJson(Files.readString(file), String[].class);
                    // This limit matches the capacity check applied before adding a position.
                    if (values == null || values.length > 32_768) throw new IllegalArgumentException();
                    for (String value : values) {
                        if (value == null || !value.matches("-?[0-9]{1,9}:-?[0-9]{1,9}:-?[0-9]{1,9}"))
                            throw new IllegalArgumentException();
                        seen.add(value);
                    }
                } catch (RuntimeException e) {
                    throw new IOException("Unreadable chest receipt file; rolls stopped");
                }
            }
            chests.put(cacheKey, seen);
            // Once more than 128 entries are cached, the earliest inserted region is dropped, and
            // its receipts are read from disk again on next use.
            if (chests.size() > 128) chests.remove(chests.keySet().iterator().next());
        }
        if (seen.contains(position)) return false;
        if (seen.size() >= 32_768) throw new IOException("Chest receipt region capacity reached");
        seen.add(position);
        try {
            Catalog.atomicWrite(file, Discovery.JSON.toJson(new TreeSet<>(seen)));
        } catch (IOException e) {
            seen.remove(position);
            throw e;
        }
        return true;
    }

    public synchronized void flush() throws IOException {
        // Iterates a copy because owners are removed during the loop. A failed save stops the loop
        // and keeps the remaining owners dirty.
        for (UUID owner : List.copyOf(dirty)) {
            save(owner, profiles.get(owner));
            dirty.remove(owner);
        }
    }

    private Path playerFile(UUID owner) {
        return root.resolve("players").resolve(owner + ".json");
    }

    /**
     * A corrupt or out-of-range file throws without caching anything. Each later call re-reads the
     * file, and no default profile replaces it.
     */
    private Profile profile(UUID owner) throws IOException {
        Profile cached = profiles.get(owner);
        if (cached != null) return cached;
        Path file = playerFile(owner);
        Profile p = new Profile();
        if (Files.exists(file)) try {
            // The size, earned, window-count, key-length and attempt limits mirror those that
            // roll() maintains.
            if (Files.size(file) > 1_000_000) throw new IllegalArgumentException();
            p = Discovery.JSON.fromJson(Files.readString(file), Profile.class);
            if (p == null || p.earned < 0 || p.earned > 1_000_000_000L || p.repeats == null
                    || p.repeats.size() > 2048) throw new IllegalArgumentException();
            for (var e : p.repeats.entrySet())
                if (e.getKey() == null || e.getKey().length() > 120 || e.getValue() == null
                        || e.getValue().attempts < 0 || e.getValue().attempts > 1_000_000 || e.getValue().last < 0)
                    throw new IllegalArgumentException();
        } catch (RuntimeException e) {
            throw new IOException("Unreadable wish acquisition history; original file retained");
        }
        profiles.put(owner, p);
        return p;
    }

    private void save(UUID owner, Profile p) throws IOException {
        Catalog.atomicWrite(playerFile(owner), Discovery.JSON.toJson(p));
    }
}
