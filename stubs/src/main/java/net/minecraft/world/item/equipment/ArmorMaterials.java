// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.equipment;

import java.util.Map;

public final class ArmorMaterials {
    /**
     * Minecraft's leather also gives defense for the BODY type, which this ArmorType lacks.
     */
    public static final ArmorMaterial LEATHER = new ArmorMaterial(5,
            Map.of(ArmorType.BOOTS, 1, ArmorType.LEGGINGS, 2, ArmorType.CHESTPLATE, 3, ArmorType.HELMET, 1), 0, 0);

    private ArmorMaterials() {}
}
