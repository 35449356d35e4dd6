// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity;

import java.util.Locale;
import java.util.function.Predicate;

public enum EquipmentSlotGroup {
    ANY(s -> true), MAINHAND(EquipmentSlot.MAINHAND), OFFHAND(EquipmentSlot.OFFHAND), HAND(s -> s.getType() == EquipmentSlot.Type.HAND),
    FEET(EquipmentSlot.FEET), LEGS(EquipmentSlot.LEGS), CHEST(EquipmentSlot.CHEST), HEAD(EquipmentSlot.HEAD),
    /**
     * Lacks Minecraft's SADDLE group.
     */
    ARMOR(EquipmentSlot::isArmor), BODY(EquipmentSlot.BODY);

    private final Predicate<EquipmentSlot> test;

    EquipmentSlotGroup(EquipmentSlot slot) { this(s -> s == slot); }
    EquipmentSlotGroup(Predicate<EquipmentSlot> test) { this.test = test; }

    public boolean test(EquipmentSlot slot) { return test.test(slot); }
    public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> MAINHAND; case OFFHAND -> OFFHAND; case FEET -> FEET; case LEGS -> LEGS;
            case CHEST -> CHEST; case HEAD -> HEAD; case BODY -> BODY;
        };
    }
}
