// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.equipment;

import java.util.Map;

/**
 * Minecraft's material also holds enchantability, equip sound, repair items and a model asset;
 * here it holds only the numbers.
 */
public record ArmorMaterial(int durability, Map<ArmorType, Integer> defense, float toughness, float knockbackResistance) {}
