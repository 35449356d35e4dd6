// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.equipment;

import com.mojang.serialization.Codec;
import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot) {
    /**
     * This is saved as just the slot name; Minecraft's Equippable is an object with more fields,
     * such as sounds and a model.
     */
    public static final Codec<Equippable> CODEC = Codec.STRING.xmap(name -> new Equippable(EquipmentSlot.byName(name)), e -> e.slot().getName());
}
