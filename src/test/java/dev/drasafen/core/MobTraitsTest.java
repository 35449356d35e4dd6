/*
 * Checks that MobTraits.checked accepts every valid loot plan and throws IllegalArgumentException
 * for every invalid one. Two factory helpers build the drop-list and mode-only variants, and the
 * owner-pickup flag is checked last.
 */
package dev.drasafen.core;

import dev.drasafen.core.MobTraits.Drop;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MobTraitsTest {
    /**
     * Builds a drops-mode trait with no entity type or table; varargs lets a case pass zero drops
     * or a single null drop.
     */
    private static MobTraits drops(Drop... drops) { return new MobTraits(null, "drops", null, Arrays.asList(drops)); }
    /**
     * Keeps the drop list empty so that only type, mode and table vary between cases.
     */
    private static MobTraits mode(String type, String mode, String table) { return new MobTraits(type, mode, table, List.of()); }

    @Test
    void checkedEnforcesTheLootPlan() {
        Drop bone = new Drop("minecraft:bone", 0, 3, 0.5);
        // Accepted plans: vanilla with either an entity type or a table, none with a namespaced
        // type, self with the owner value, and drops whose ids are minecraft-namespaced or
        // discovery ids 64 characters long, with counts up to 64 and chance up to 1.
        for (MobTraits ok : new MobTraits[]{mode("minecraft:pig", "vanilla", null), mode(null, "vanilla", "minecraft:entities/zombie"),
                mode("my_mod:thing", "none", null), new MobTraits(null, "self", null, List.of(), "owner"),
                drops(bone, new Drop("discovery:" + "a1".repeat(32), 1, 64, 1))})
            assertDoesNotThrow(ok::checked, ok.toString());
        // Each case breaks one rule: an unexpected owner value, a type that is capitalised, lacks
        // a namespace or holds a slash, a null or unknown mode, an unnamespaced table, vanilla
        // with no source, both type and table, null, empty or nine drops, drops under self, a null
        // drop, a foreign namespace, a short discovery id, a negative minimum, zero or inverted
        // counts, a count of 65, and a chance above 1 or NaN.
        for (MobTraits bad : new MobTraits[]{new MobTraits(null, "none", null, List.of(), "anyone"), mode("Pig", "none", null),
                mode("minecraft/pig:x", "none", null), mode(null, null, null), mode(null, "random", null), mode(null, "vanilla", "no_namespace"),
                mode(null, "vanilla", null), mode("minecraft:pig", "none", "minecraft:entities/pig"), new MobTraits(null, "none", null, null),
                drops(), new MobTraits(null, "drops", null, Collections.nCopies(9, bone)), new MobTraits(null, "self", null, List.of(bone)),
                drops((Drop) null), drops(new Drop("my_mod:bone", 0, 1, 1)), drops(new Drop("discovery:abc", 0, 1, 1)),
                drops(new Drop("minecraft:bone", -1, 1, 1)), drops(new Drop("minecraft:bone", 0, 0, 1)), drops(new Drop("minecraft:bone", 3, 2, 1)),
                drops(new Drop("minecraft:bone", 0, 65, 1)), drops(new Drop("minecraft:bone", 0, 1, 1.01)), drops(new Drop("minecraft:bone", 0, 1, Double.NaN))})
            assertThrows(IllegalArgumentException.class, bad::checked, bad.toString());
        // The owner argument turns ownerPickup on, while a null owner leaves it off even after
        // checked.
        assertTrue(new MobTraits(null, "self", null, List.of(), "owner").ownerPickup());
        assertFalse(new MobTraits(null, "self", null, List.of(), null).checked().ownerPickup());
    }
}
