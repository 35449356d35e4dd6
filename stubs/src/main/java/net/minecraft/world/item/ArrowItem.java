// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item;

public class ArrowItem extends Item {
    public ArrowItem(Properties properties) { super(properties); }
}
