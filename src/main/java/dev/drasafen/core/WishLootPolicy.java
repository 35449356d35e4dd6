/*
 * Maps a loot table identifier to the wish Source it rewards and whether the reward is per player,
 * or to nothing when the table earns no wish. Exact identifiers in SPECIAL are matched first. Any
 * other identifier must start with minecraft:chests/ and have its remaining path listed in
 * TREASURES or CHESTS.
 */
package dev.drasafen.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class WishLootPolicy {
    /**
     * perPlayer is true only for the two trial chamber reward tables.
     */
    public record Reward(WishDropEconomy.Source source, boolean perPlayer) {}

    private static final Set<String> TREASURES = Set.of(
            "ancient_city", "end_city_treasure", "bastion_bridge", "bastion_hoglin_stable",
            "bastion_other", "bastion_treasure", "woodland_mansion", "stronghold_corridor",
            "stronghold_crossing", "stronghold_library");

    private static final Set<String> CHESTS = Set.of(
            "simple_dungeon", "abandoned_mineshaft", "buried_treasure", "desert_pyramid",
            "igloo_chest", "jungle_temple", "nether_bridge", "pillager_outpost", "ruined_portal",
            "shipwreck_map", "shipwreck_supply", "shipwreck_treasure", "underwater_ruin_big",
            "underwater_ruin_small", "trial_chambers/corridor", "trial_chambers/entrance",
            "trial_chambers/intersection", "trial_chambers/intersection_barrel");

    /**
     * Includes a barrels/ identifier, which the chests/ prefix check in reward() would otherwise
     * reject.
     */
    private static final Map<String, Reward> SPECIAL = Map.of(
            "minecraft:chests/abandoned_camp_common_chest", new Reward(WishDropEconomy.Source.CAMP, false),
            "minecraft:chests/abandoned_camp_secret_chest", new Reward(WishDropEconomy.Source.CAMP_TREASURE, false),
            "minecraft:barrels/abandoned_camp_barrel", new Reward(WishDropEconomy.Source.CAMP, false),
            "minecraft:chests/trial_chambers/reward", new Reward(WishDropEconomy.Source.VAULT, true),
            "minecraft:chests/trial_chambers/reward_ominous",
            new Reward(WishDropEconomy.Source.OMINOUS_VAULT, true));

    /**
     * Null and unlisted tables yield empty. TREASURES is checked before CHESTS, so a path in both
     * would resolve to TREASURE.
     */
    public static Optional<Reward> reward(String table) {
        if (table == null) return Optional.empty();
        Reward special = SPECIAL.get(table);
        if (special != null) return Optional.of(special);

        String prefix = "minecraft:chests/";
        if (!table.startsWith(prefix)) return Optional.empty();
        String path = table.substring(prefix.length());
        if (TREASURES.contains(path)) return Optional.of(new Reward(WishDropEconomy.Source.TREASURE, false));
        if (CHESTS.contains(path)) return Optional.of(new Reward(WishDropEconomy.Source.CHEST, false));
        return Optional.empty();
    }

    private WishLootPolicy() {}
}
