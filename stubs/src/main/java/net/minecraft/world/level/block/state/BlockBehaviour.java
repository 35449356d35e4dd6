// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What every block can override; the defaults are those of a plain full solid block. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }
    /** The codec of a block kind built from its properties alone (this stand-in's codec gives the default properties). */
    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) { return MapCodec.unit(() -> factory.apply(Properties.of())); }
    /** Entry points for callers outside the block classes (the override points are protected). */
    public final void neighborChangedFrom(BlockState state, Level level, BlockPos pos, Block source, Orientation orientation, boolean moved) {
        neighborChanged(state, level, pos, source, orientation, moved);
    }
    public final InteractionResult useWithoutItemFrom(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return useWithoutItem(state, level, pos, player, hit);
    }
    public final List<ItemStack> dropsFrom(BlockState state, LootParams.Builder builder) { return getDrops(state, builder); }
    public final float destroyProgressFrom(BlockState state, Player player, BlockGetter level, BlockPos pos) { return getDestroyProgress(state, player, level, pos); }
    public final int analogOutputFrom(BlockState state, Level level, BlockPos pos, Direction direction) {
        return hasAnalogOutputSignal(state) ? getAnalogOutputSignal(state, level, pos, direction) : 0;
    }
    public final int signalFrom(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return isSignalSource(state) ? getSignal(state, level, pos, direction) : 0; }
    /** The collision shape for an outside caller (the override points are protected). */
    public final VoxelShape collisionShape(BlockState state, BlockGetter level, BlockPos pos) { return getCollisionShape(state, level, pos, CollisionContext.empty()); }

    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = properties.destroyTime;
        if (hardness < 0) return 0;
        return player.getDestroySpeed(state) / hardness / 30f;
    }
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
    }
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) { return List.of(); }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    protected boolean isSignalSource(BlockState state) { return false; }
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    protected boolean hasAnalogOutputSignal(BlockState state) { return false; }
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) { return 0; }
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block source, Orientation orientation, boolean movedByPiston) {}

    /** What every block state answers from its block (BlockState is the one kind). */
    public abstract static class BlockStateBase {
        public abstract Block getBlock();
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return getBlock().properties().destroyTime(); }
    }

    public static class Properties {
        float destroyTime, explosionResistance;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        boolean hasCollision = true, canOcclude = true, dynamicShape, air, requiresCorrectToolForDrops;
        SoundType soundType = SoundType.STONE;
        ResourceKey<Block> id;

        private Properties() {}

        public static Properties of() { return new Properties(); }
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = new Properties(), o = block.properties;
            p.destroyTime = o.destroyTime; p.explosionResistance = o.explosionResistance; p.lightEmission = o.lightEmission;
            p.hasCollision = o.hasCollision; p.canOcclude = o.canOcclude; p.dynamicShape = o.dynamicShape; p.air = o.air;
            p.soundType = o.soundType; p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops;
            return p;
        }

        public Properties strength(float destroyTime, float explosionResistance) { this.destroyTime = destroyTime; this.explosionResistance = explosionResistance; return this; }
        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties lightLevel(ToIntFunction<BlockState> emission) { this.lightEmission = emission; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties noCollision() { hasCollision = false; canOcclude = false; return this; }
        public Properties dynamicShape() { dynamicShape = true; return this; }
        public Properties air() { air = true; return this; }
        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }
        public Properties sound(SoundType sound) { soundType = sound; return this; }
        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        public float destroyTime() { return destroyTime; }
        public float explosionResistance() { return explosionResistance; }
        public boolean requiresTool() { return requiresCorrectToolForDrops; }
        public boolean isAir() { return air; }
        public int lightEmission(BlockState state) { return lightEmission.applyAsInt(state); }
        public boolean canOcclude() { return canOcclude; }
        public SoundType soundType() { return soundType; }
    }
}
