// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CampfireBlock extends Block {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public CampfireBlock(Properties properties) { super(properties); }

    /**
     * Only LIT is defined here, so reading signal_fire, waterlogged or facing from a state throws;
     * the Minecraft campfire has all four properties.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LIT); }

    /** Put-out side effects (smoke, sound); nothing here. */
    public static void douse(Entity entity, Level level, BlockPos pos, BlockState state) {}
}
