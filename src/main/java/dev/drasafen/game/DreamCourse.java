/*
 * Lays out and builds a fixed-size walled arena around an origin in the drasafen:dream dimension,
 * and tests whether a position lies inside it. layout only computes positions: eight parkour
 * checkpoints, four rune pads, a center and an exit. build takes the same positions, checks the
 * dimension, server thread and build limits, and loads the covered chunks. It then places the
 * floor, walls, walkway, lounges, platforms and seed-shuffled rune colors, and returns that Arena.
 * contains uses the same bounds constants to test a position against the arena interior.
 */
package dev.drasafen.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class DreamCourse {
	public static final ResourceKey<Level> WORLD = ResourceKey.create(
			Registries.DIMENSION,
			Identifier.fromNamespaceAndPath("drasafen", "dream"));

	/**
	 * The bounds are inclusive offsets from the origin, so the arena spans x -13..39 and z
	 * -14..14, and the outermost ring of columns becomes the wall.
	 */
	private static final int MIN_X = -13;
	private static final int MAX_X = MIN_X + 52;
	private static final int MIN_Z = -14;
	private static final int MAX_Z = MIN_Z + 28;
	private static final int FOUNDATION_Y = -8;
	private static final int FLOOR_Y = -7;
	private static final int WALL_TOP_Y = 4;
	/**
	 * Each value is the Y offset of one platform's top block; the matching checkpoint sits one
	 * block higher, where a player's feet would be.
	 */
	private static final int[] PLATFORM_FLOORS = { -1, 0, 0, 1, 1, 0, 0, -1 };

	private DreamCourse() {
	}

	/**
	 * The compact constructor stores immutable positions and unmodifiable list copies; a null
	 * position is rejected by requireNonNull, and a null list fails on its stream call.
	 */
	public record Arena(
			BlockPos origin,
			List<BlockPos> parkourCheckpoints,
			List<BlockPos> runePads,
			BlockPos center,
			BlockPos exit) {
		public Arena {
			origin = Objects.requireNonNull(origin).immutable();
			parkourCheckpoints = parkourCheckpoints.stream().map(BlockPos::immutable).toList();
			runePads = runePads.stream().map(BlockPos::immutable).toList();
			center = Objects.requireNonNull(center).immutable();
			exit = Objects.requireNonNull(exit).immutable();
		}
	}

	/**
	 * Checkpoint i sits at x = 5 + 3i, so for i = 2 it is at offset (11, 1, 0), and the last one
	 * is at x 26. The exit at x 32 lies beyond the final platform, and the rune pads mark the
	 * corners of the walkway ring that build lays.
	 */
	public static Arena layout(BlockPos origin, long seed) {
		BlockPos base = Objects.requireNonNull(origin).immutable();
		List<BlockPos> checkpoints = new ArrayList<>(PLATFORM_FLOORS.length);
		for (int i = 0; i < PLATFORM_FLOORS.length; i++)
			checkpoints.add(base.offset(5 + 3 * i,
					PLATFORM_FLOORS[i] + 1, 0));

		List<BlockPos> runes = List.of(
				base.offset(-8, 0, -8),
				base.offset(0, 0, -8),
				base.offset(-8, 0, 8),
				base.offset(0, 0, 8));
		return new Arena(base, checkpoints, runes, base,
				base.offset(32, 0, 1));
	}

	/**
	 * The dimension check, thread check and bounds check all throw before any block is placed.
	 */
	public static Arena build(ServerLevel world, BlockPos origin, long seed) {
		Objects.requireNonNull(world);
		if (!WORLD.equals(world.dimension()))
			throw new IllegalArgumentException("Dream courses may only be built in drasafen:dream");
		if (!world.getServer().isSameThread())
			throw new IllegalStateException("Dream courses must be built on the server thread");

		Arena arena = layout(origin, seed);
		BlockPos base = arena.origin();
		// Two opposite corners are enough, because the course is a box from the foundation corner
		// up to the wall-top corner.
		if (!world.isInWorldBounds(base.offset(MIN_X, FOUNDATION_Y, MIN_Z))
				|| !world.isInWorldBounds(base.offset(MAX_X, WALL_TOP_Y, MAX_Z)))
			throw new IllegalArgumentException("Dream course outside world build limits");
		// Load every chunk the course covers before placing blocks.
		for (int cx = Math.floorDiv(base.getX() + MIN_X, 16); cx <= Math.floorDiv(base.getX() + MAX_X, 16); cx++)
			for (int cz = Math.floorDiv(base.getZ() + MIN_Z, 16); cz <= Math.floorDiv(
					base.getZ() + MAX_Z, 16); cz++)
				world.getChunk(cx, cz);

		for (int x = MIN_X; x <= MAX_X; x++)
			for (int z = MIN_Z; z <= MAX_Z; z++) {
				put(world, base.offset(x, FOUNDATION_Y, z), Blocks.BEDROCK);
				// A sea lantern wins when x + z is a multiple of 11, for example (5, 6). Amethyst
				// is used next when x - z is a multiple of 5, for example (3, -2).
				Block tile = Math.floorMod(x + z, 11) == 0 ? Blocks.SEA_LANTERN
						: Math.floorMod(x - z, 5) == 0 ? Blocks.AMETHYST_BLOCK : Blocks.SMOOTH_QUARTZ;
				put(world, base.offset(x, FLOOR_Y, z), tile);
				if (x == MIN_X || x == MAX_X || z == MIN_Z || z == MAX_Z)
					for (int y = FLOOR_Y + 1; y <= WALL_TOP_Y; y++) {
						// The top layer alternates lanterns every fifth column with amethyst;
						// every layer below it is light blue stained glass.
						Block wall = y == WALL_TOP_Y
								? (Math.floorMod(x + z, 5) == 0 ? Blocks.SEA_LANTERN : Blocks.AMETHYST_BLOCK)
								: (Block) Blocks.STAINED_GLASS.pick(DyeColor.LIGHT_BLUE);
						put(world, base.offset(x, y, z), wall);
					}
			}

		// These four strips at Y -1 form a ring. Two strips run along z at x -9..-7 and -1..1, and
		// two join them along x at z -9..-7 and 7..9. They are laid first so the lounge and rune
		// pads placed afterwards overwrite the overlapping blocks.
		rectangle(world, base, -9, -7, -8, 8, -1, Blocks.QUARTZ_BRICKS);
		rectangle(world, base, -1, 1, -8, 8, -1, Blocks.QUARTZ_BRICKS);
		rectangle(world, base, -8, 0, -9, -7, -1, Blocks.QUARTZ_BRICKS);
		rectangle(world, base, -8, 0, 7, 9, -1, Blocks.QUARTZ_BRICKS);
		lounge(world, arena.center(), Blocks.SMOOTH_QUARTZ);
		lounge(world, arena.exit(), Blocks.AMETHYST_BLOCK);
		for (int i = 0; i < arena.parkourCheckpoints().size(); i++) {
			BlockPos feet = arena.parkourCheckpoints().get(i);
			// Each 2x2 platform extends toward +x and +z from its checkpoint, and platforms
			// alternate between amethyst and quartz bricks.
			Block material = (i & 1) == 0 ? Blocks.AMETHYST_BLOCK : Blocks.QUARTZ_BRICKS;
			for (int dx = 0; dx < 2; dx++)
				for (int dz = 0; dz < 2; dz++)
					put(world, feet.offset(dx, -1, dz), material);
		}
		List<Block> colors = new ArrayList<>(List.of(
				(Block) Blocks.CONCRETE.pick(DyeColor.CYAN),
				(Block) Blocks.CONCRETE.pick(DyeColor.PURPLE),
				(Block) Blocks.CONCRETE.pick(DyeColor.LIME),
				(Block) Blocks.CONCRETE.pick(DyeColor.ORANGE)));
		// Seeding Random makes the same seed always give the same color order. The four colors are
		// matched by index to the four rune pads from layout.
		Collections.shuffle(colors, new Random(seed));
		for (int i = 0; i < arena.runePads().size(); i++) {
			BlockPos feet = arena.runePads().get(i);
			for (int dx = -1; dx <= 1; dx++)
				for (int dz = -1; dz <= 1; dz++)
					put(world, feet.offset(dx, -1, dz), colors.get(i));
		}
		// This lantern is placed last so it replaces the center lounge tile at that spot.
		put(world, arena.center().offset(-2, -1, 0), Blocks.SEA_LANTERN);
		return arena;
	}

	/**
	 * The interior starts one block inside the low walls, and the exclusive upper bounds stop at
	 * the high walls' faces. For example, x ranges over [-12, 39) relative to the origin. Y runs
	 * from the floor's top surface to four blocks above the wall top. Null or non-finite input
	 * returns false.
	 */
	public static boolean contains(Arena arena, Vec3 position) {
		if (arena == null || position == null || !Double.isFinite(position.x) || !Double.isFinite(position.y)
				|| !Double.isFinite(position.z))
			return false;
		BlockPos base = arena.origin();
		return position.x >= base.getX() + MIN_X + 1.0
				&& position.x < base.getX() + MAX_X
				&& position.z >= base.getZ() + MIN_Z + 1.0
				&& position.z < base.getZ() + MAX_Z
				&& position.y >= base.getY() + FLOOR_Y + 1.0
				&& position.y < base.getY() + WALL_TOP_Y + 4.0;
	}

	private static void lounge(ServerLevel world, BlockPos feet, Block material) {
		for (int dx = -3; dx <= 3; dx++)
			for (int dz = -3; dz <= 3; dz++) {
				// The 7x7 pad sits one block below feet, with a lantern on each of its four
				// corners.
				Block tile = Math.abs(dx) == 3 && Math.abs(dz) == 3 ? Blocks.SEA_LANTERN : material;
				put(world, feet.offset(dx, -1, dz), tile);
			}
	}

	private static void rectangle(ServerLevel world, BlockPos base, int x0, int x1, int z0, int z1, int y,
			Block material) {
		for (int x = x0; x <= x1; x++)
			for (int z = z0; z <= z1; z++)
				put(world, base.offset(x, y, z), material);
	}

	/**
	 * Block.UPDATE_CLIENTS sends the change to clients but leaves out the neighbour-update flag.
	 */
	private static void put(ServerLevel world, BlockPos pos, Block block) {
		world.setBlock(pos, block.defaultBlockState(), Block.UPDATE_CLIENTS);
	}
}
