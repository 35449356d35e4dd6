/*
 * Defines the solo-play wish drop settings on top of WishDropEconomy.Config. The Config
 * constructor fills each source's chances by difficulty from base and sets tier weights per
 * source. load writes the defaults when the file is absent, and otherwise parses and checks the
 * file. The static helpers pass the config on to its own methods or to WishDropEconomy, and tier
 * turns a uniform roll into a drop tier.
 */
package dev.drasafen.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The solo wishing policy, built on WishDropEconomy's validated config representation. */
public final class SoloWishPolicy {
    public static final class Config extends WishDropEconomy.Config {
        public Config() {
            starterWish = true;
            difficultyScaling = true;
            lifetimeScarcity = false;
            repeatPenalty = false;
            for (WishDropEconomy.Source source : WishDropEconomy.Source.values()) {
                // Four chances per source, indexed by difficulty 0 to 3 and stored as fractions.
                sourceChances.put(key(source), new double[]{SoloWishPolicy.base(source,0), SoloWishPolicy.base(source,1), SoloWishPolicy.base(source,2), SoloWishPolicy.base(source,3)});
                // The weights for tiers 1, 2 and 3 sum to 100 per source, and their cumulative
                // cuts match the thresholds in tier.
                tierWeights.put(key(source), switch (source) {
                    case CHEST,CAMP_TREASURE,ELITE -> new double[]{85,15,0};
                    case TREASURE,VAULT -> new double[]{20,75,5};
                    case BOSS,ENCOUNTER,OMINOUS_VAULT -> new double[]{0,85,15};
                    case HOSTILE,CAMP -> new double[]{100,0,0};
                });
            }
        }
        @Override public Config checked() { super.checked(); return this; }
        public static Config load(Path file) throws IOException {
            // A missing file is created holding the defaults, and those defaults are returned
            // without calling checked.
            if (Files.notExists(file)) { Config c = new Config(); Catalog.atomicWrite(file, Discovery.JSON.toJson(c)); return c; }
            try {
                // Any parse or validation RuntimeException is rethrown as IOException, and the
                // file on disk is not rewritten.
                if (Files.size(file) > 65536L) throw new IOException("Oversized solo wish config");
                Config c = Discovery.JSON.fromJson(Files.readString(file), Config.class);
                if (c == null) throw new IllegalArgumentException("Empty solo wish config");
                return c.checked();
            } catch (RuntimeException e) { throw new IOException("Invalid solo wish config; original file retained", e); }
        }
    }

    /** Base drop chance of a source as a fraction, by difficulty 0..3. */
    public static double base(WishDropEconomy.Source source, int difficulty) {
        if (difficulty < 0 || difficulty > 3) throw new IllegalArgumentException("Difficulty must be 0..3");
        double[] table = switch (source) {
            case HOSTILE -> new double[]{0,.5,1,1.5};
            case ELITE -> new double[]{0,8,12,18};
            case CHEST,CAMP_TREASURE -> new double[]{20,20,25,30};
            case CAMP -> new double[]{8,8,10,12};
            case TREASURE -> new double[]{35,35,45,55};
            case VAULT -> new double[]{0,30,40,50};
            case ENCOUNTER -> new double[]{0,50,65,80};
            case OMINOUS_VAULT -> new double[]{0,45,60,75};
            case BOSS -> new double[]{0,50,75,100};
        };
        // Table values are percentages; for example, ELITE at difficulty 2 gives 12 / 100 = 0.12.
        return table[difficulty]/100.0;
    }

    public static boolean starter(Config config, WishDropEconomy.Source source, long earned) { return config.starter(source, earned); }
    public static double chance(Config config, WishDropEconomy.Source source, int difficulty, long earned) {
        return WishDropEconomy.chance(config, source, difficulty, earned, 0);
    }
    /** Starter drops are always tier 1; otherwise the roll picks the tier by source. */
    public static int tier(WishDropEconomy.Source source, boolean starter, double roll) {
        // The roll must be finite and in [0,1), so a roll of 1.0 or NaN is rejected before any
        // tier is chosen.
        if (!Double.isFinite(roll) || roll < 0 || roll >= 1) throw new IllegalArgumentException("Tier roll must be in [0,1)");
        if (starter) return 1;
        return switch (source) {
            case HOSTILE,CAMP -> 1;
            case CHEST,CAMP_TREASURE,ELITE -> roll < 0.15 ? 2 : 1;
            // A VAULT roll of 0.5 is at least 0.05 and below 0.8, so it gives tier 2, matching the
            // 5 and 75 weights.
            case TREASURE,VAULT -> roll < 0.05 ? 3 : roll < 0.8 ? 2 : 1;
            case BOSS,ENCOUNTER,OMINOUS_VAULT -> roll < 0.15 ? 3 : 2;
        };
    }
    private SoloWishPolicy() {}
}
