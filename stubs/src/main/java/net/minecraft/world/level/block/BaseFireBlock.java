// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.block;

/**
 * This lacks Minecraft's fire behaviour, such as burning entities inside it.
 */
public abstract class BaseFireBlock extends Block {
    protected BaseFireBlock(Properties properties) { super(properties); }
}
