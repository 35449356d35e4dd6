// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollision()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5f, 6f)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1f, 3600000f)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5f).sound(SoundType.GRASS)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of().strength(0.2f).sound(SoundType.GRASS).noOcclusion()));
    public static final Block SMITHING_TABLE = register("smithing_table", new Block(Properties.of().strength(2.5f).sound(SoundType.WOOD)));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(Properties.of().strength(1.5f).sound(SoundType.AMETHYST)));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).lightLevel(s -> 15)));
    public static final Block QUARTZ_BRICKS = register("quartz_bricks", new Block(Properties.of().strength(0.8f)));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", new Block(Properties.of().strength(2f, 6f)));
    public static final Block CHEST = register("chest", new BaseEntityBlock(Properties.of().strength(2.5f).sound(SoundType.WOOD)) {
        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }
        @Override protected com.mojang.serialization.MapCodec<? extends BaseEntityBlock> codec() { return com.mojang.serialization.MapCodec.unit(this); }
    });
    // The ids the mod itself offers as examples of real blocks (core/BlockTraits suggestions).
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().strength(5f, 6f).requiresCorrectToolForDrops()));
    public static final Block COPPER_BLOCK = register("copper_block", new Block(Properties.of().strength(3f, 6f).requiresCorrectToolForDrops()));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(2f, 3f).sound(SoundType.WOOD)));
    public static final Block REDSTONE_LAMP = register("redstone_lamp", new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS)));
    public static final Block OBSERVER = register("observer", new Block(Properties.of().strength(3f).requiresCorrectToolForDrops()));
    public static final Block WHITE_WOOL = register("white_wool", new Block(Properties.of().strength(0.8f).sound(SoundType.GRASS)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().strength(50f, 1200f).requiresCorrectToolForDrops()));
    public static final ColorSet<Block> CONCRETE = new ColorSet<>(c -> register(c.getName() + "_concrete", new Block(Properties.of().strength(1.8f))));
    public static final ColorSet<Block> STAINED_GLASS = new ColorSet<>(c -> register(c.getName() + "_stained_glass",
            new Block(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion())));

    static {
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_AXE, OAK_LOG, SMITHING_TABLE, CHEST);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, STONE, AMETHYST_BLOCK, QUARTZ_BRICKS, SMOOTH_QUARTZ);
    }

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
}
