/*
 * Translates between the wire strings that name where a live item sits on a player ("main", "off"
 * or one of four "armor:" keys) and the stacks held there. target turns a stack into its key, and
 * resolve turns a key back into the stack currently in that place.
 */
package dev.drasafen.game;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Wire coordinates for player inventory hosts: hands and armor slots. */
public final class LiveItemHosts {
    public static final List<EquipmentSlot> ARMOR = List.of(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);

    /**
     * Only the four slots in ARMOR have keys; hands and any other slot throw.
     */
    public static String armorTarget(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> "armor:head"; case CHEST -> "armor:chest"; case LEGS -> "armor:legs";
            case FEET -> "armor:feet"; default -> throw new IllegalArgumentException("Not an armor host");
        };
    }

    /**
     * Unknown or null keys give null instead of throwing, which lets resolve treat them as "no
     * item host".
     */
    public static EquipmentSlot armorSlot(String target) {
        if (target == null) return null;
        return switch (target) {
            case "armor:head" -> EquipmentSlot.HEAD; case "armor:chest" -> EquipmentSlot.CHEST;
            case "armor:legs" -> EquipmentSlot.LEGS; case "armor:feet" -> EquipmentSlot.FEET;
            default -> null;
        };
    }

    /**
     * Keys such as "e:", "r:" or "b:" targets fall through armorSlot to null, which is how
     * LiveNetwork tells item targets from other hosts.
     */
    public static ItemStack resolve(Player player, String target) {
        if (player == null || target == null) return null;
        if (target.equals("main")) return player.getMainHandItem();
        if (target.equals("off")) return player.getOffhandItem();
        EquipmentSlot slot = armorSlot(target);
        return slot == null ? null : player.getItemBySlot(slot);
    }

    /**
     * Compares by reference, so only the exact stack object held in a hand or armor slot matches;
     * a stack elsewhere in the inventory gives the empty string.
     */
    public static String target(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) return "";
        if (player.getMainHandItem() == stack) return "main";
        if (player.getOffhandItem() == stack) return "off";
        for (var slot : ARMOR) if (player.getItemBySlot(slot) == stack) return armorTarget(slot);
        return "";
    }

    private LiveItemHosts() {}
}
