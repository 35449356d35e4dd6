/*
 * Decides whether a gun is held with two hands. The held frame of the art wins, then explicit
 * handling tags, then a whole-word match on the name and tags.
 */
package dev.drasafen.core;

import java.util.List;
import java.util.Locale;

/**
 * Decides whether a gun is held in one or two hands, from its held frame, its tags or its name.
 */
public final class GunHandling {
    public static final String ONE = "one_handed";
    public static final String TWO = "two_handed";

    private GunHandling() {}

    public static boolean twoHanded(Discovery item) {
        // Anything whose shape is not exactly "gun", including null items, counts as one-handed.
        if (item == null || !"gun".equals(item.shape())) return false;
        if (item.art() != null && item.art().held() != null)
            return item.art().held().hands().equals(TWO);
        List<String> tags = item.tags() == null ? List.of() : item.tags();
        if (tags.contains(ONE)) return false;
        if (tags.contains(TWO)) return true;
        String text = (item.name() + " " + String.join(" ", tags)).toLowerCase(Locale.ROOT);
        // Word boundaries keep partial words out: "Plasma Rifle" matches, "rifleman" does not.
        return text.matches(".*\\b(rifle|shotgun|bazooka|flamethrower|railgun|minigun|rpg)\\b.*");
    }

    public static void checkTags(List<String> tags) {
        // Only rejects lists that carry both tags; a list with neither tag passes.
        if (tags != null && tags.contains(ONE) && tags.contains(TWO))
            throw new IllegalArgumentException("Choose one_handed OR two_handed handling, not both");
    }
}
