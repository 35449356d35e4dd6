// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 7);

    public CropBlock(Properties properties) { super(properties); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }
    public int getMaxAge() { return 7; }
    public int getAge(BlockState state) { return state.getValue(AGE); }
    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }
    /**
     * Ages above 7 are clamped to 7 here, while Minecraft's getStateForAge does not clamp, so an
     * age of 8 throws there.
     */
    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(AGE, Math.min(age, getMaxAge())); }
}
