/*
 * Queues world edits and spreads them over server ticks. block, template, site and then append
 * jobs to one shared FIFO queue. init registers tick to drain it at the end of each server tick
 * within about 12 ms, and clears it when the server stops. Jobs run strictly in insertion order,
 * so a Then job runs only after every job queued before it has been processed. This is how site
 * moves entities out before its air placements, and how then() waits for earlier work.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.runtime.RuntimeBudget;

import java.util.ArrayDeque;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.phys.AABB;

/** Places blocks a chunk-safe few at a time so large projects don't stall the server. */
public final class BuildQueue {

	private record Place(ServerLevel world, BlockPos pos, BlockState state) {}
	private record Template(ServerLevel world, Identifier id, BlockPos pos, Rotation rotation) {}
	private record Then(Runnable action, Consumer<Throwable> failed) {}

	/**
	 * Mixes Place, Template and Then jobs as plain objects; tick dispatches on their type with
	 * instanceof.
	 */
	private static final ArrayDeque<Object> QUEUE = new ArrayDeque<>();
	public static final int LIMIT = 1_000_000;

	public static void init() {
		ServerTickEvents.END_SERVER_TICK.register(BuildQueue::tick);
		ServerLifecycleEvents.SERVER_STOPPING.register(s -> QUEUE.clear());
	}

	public static int pending() {
		return QUEUE.size();
	}

	public static void block(ServerLevel world, BlockPos pos, BlockState state) {
		if (world == null || pos == null || state == null) throw new IllegalArgumentException("build needs a world, position and block state");
		// Only block() counts against LIMIT; template, site and then append without this check.
		if (QUEUE.size() >= LIMIT) throw new IllegalStateException("Build queue is full (" + LIMIT + " blocks)");
		QUEUE.add(new Place(world, pos.immutable(), state));
	}

	public static void template(ServerLevel world, String id, BlockPos pos, Rotation rotation) {
		Identifier key = Identifier.tryParse(id);
		// tryParse yields null for a malformed id. A template must exist when it is queued, and it
		// is looked up again when placed, where a missing one is skipped.
		if (key == null || world.getServer().getStructureTemplateManager().get(key).isEmpty()) {
			throw new IllegalArgumentException("Unknown structure template " + id + " (e.g. minecraft:igloo/top, minecraft:village/plains/houses/plains_temple_3)");
		}
		QUEUE.add(new Template(world, key, pos.immutable(), rotation == null ? Rotation.NONE : rotation));
	}

	/** Clears to air and fills to the nearest solid block below. */
	public static void site(ServerLevel world, BlockPos a, BlockPos b, BlockState foundation) {
		int x0 = Math.min(a.getX(), b.getX()), x1 = Math.max(a.getX(), b.getX());
		int y0 = Math.min(a.getY(), b.getY()), y1 = Math.max(a.getY(), b.getY());
		int z0 = Math.min(a.getZ(), b.getZ()), z1 = Math.max(a.getZ(), b.getZ());
		// The product is computed in long. Example: 100 x 60 x 100 = 600,000 exceeds 500,000 and
		// is rejected, although every side is within range. A side check of "> 128" allows a span
		// of up to 129 blocks.
		long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
		if (volume > 500_000 || x1 - x0 > 128 || z1 - z0 > 128 || y1 - y0 > 128) {
			throw new IllegalArgumentException("Site too large: at most 128 blocks per side and 500000 blocks");
		}
		AABB box = new AABB(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1);
		// Queued before the air placements, so entities in the box (plus 0.5 margin, riders
		// excluded) are moved out before the clearing begins.
		QUEUE.add(new Then(() -> {
			for (Entity e : world.getEntities((Entity) null, box.inflate(0.5), entity -> !entity.isPassenger())) {
				// Distances to the west, east, north and south faces; the entity is pushed out
				// through the nearest one.
				double dw = e.getX() - x0, de = x1 + 1 - e.getX(), dn = e.getZ() - z0, ds = z1 + 1 - e.getZ();
				double m = Math.min(Math.min(dw, de), Math.min(dn, ds));
				// Lands 1.5 blocks outside that face: x0 - 1.5 on the west, x1 + 1 + 1.5 on the
				// east. Example: x0 = 0, x1 = 10, entity at x = 2 gives dw = 2, de = 9, so tx =
				// -1.5. The other axis stays put unless it ties for the minimum.
				double tx = m == dw ? x0 - 1.5 : m == de ? x1 + 2.5 : e.getX();
				double tz = m == dn ? z0 - 1.5 : m == ds ? z1 + 2.5 : e.getZ();
				// Uses the top of the heightmap at the new column, so the entity lands on the
				// surface.
				int ty = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(tx), (int) Math.floor(tz));
				e.teleportTo(world, tx, ty, tz, Set.of(), e.getYRot(), e.getXRot(), true);
			}
		}, error -> DrasaFen.LOGGER.warn("Site clearing failed: {}", error.toString())));
		BlockState air = Blocks.AIR.defaultBlockState();
		// Clears the whole box layer by layer, from the top layer y1 down to y0.
		for (int y = y1; y >= y0; y--) for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
			QUEUE.add(new Place(world, new BlockPos(x, y, z), air));
		}
		if (foundation != null) {
			for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
				// Fills each column downward for at most 24 blocks below the site, stopping at the
				// world minimum or at the first solid non-fluid block. The states are read now, at
				// queue time, not at placement.
				for (int y = y0 - 1; y >= y0 - 24 && y >= world.getMinY(); y--) {
					BlockPos pos = new BlockPos(x, y, z);
					BlockState state = world.getBlockState(pos);
					if (state.isRedstoneConductor(world, pos) && state.getFluidState().isEmpty()) break;
					QUEUE.add(new Place(world, pos, foundation));
				}
			}
		}
	}

	/** Runs {@code action} after every job queued before it has finished placing. */
	public static void then(Runnable action, Consumer<Throwable> failed) {
		QUEUE.add(new Then(action, failed));
	}

	/**
	 * Drains jobs until the queue is empty or 12 ms have passed. The clock is read only when
	 * placed is a positive multiple of 64. While placed is 0 the loop never stops on time, so the
	 * first jobs and any run of leading Then jobs always execute.
	 */
	private static void tick(MinecraftServer server) {
		if (QUEUE.isEmpty()) return;
		long end = System.nanoTime() + 12_000_000L;
		int placed = 0;
		// Check the clock every 64 placements rather than per block to reduce overhead.
		while (!QUEUE.isEmpty() && ((placed & 63) != 0 || placed <= 0 || System.nanoTime() <= end)) {
			Object job = QUEUE.poll();
			try {
				if (job instanceof Place p) {
					// If the chunk is not loaded, the placement is dropped, not retried, but it
					// still counts toward placed.
					if (p.world().hasChunk(SectionPos.blockToSectionCoord(p.pos().getX()), SectionPos.blockToSectionCoord(p.pos().getZ())))
						p.world().setBlock(p.pos(), p.state(), Block.UPDATE_ALL);
					placed++;
				} else if (job instanceof Template t) {
					t.world().getServer().getStructureTemplateManager().get(t.id()).ifPresent(template -> template.placeInWorld(
						t.world(), t.pos(), t.pos(), new StructurePlaceSettings().setRotation(t.rotation()),
						t.world().getRandom(), Block.UPDATE_CLIENTS));
					// A template completes the current batch of 64, so the time check runs next.
					placed = (placed | 63) + 1;
				} else if (job instanceof Then then) {
					// Each Then action runs between RuntimeBudget.begin and end. Any Throwable it
					// throws goes to its failed consumer, and the queue continues.
					RuntimeBudget.begin();
					try {
						then.action().run();
					} catch (Throwable error) {
						then.failed().accept(error);
					} finally {
						RuntimeBudget.end();
					}
				}
			} catch (RuntimeException error) {
				// A RuntimeException from any job, including from a failed consumer, is logged.
				// The job is discarded and the loop moves on to the next one.
				DrasaFen.LOGGER.warn("Build step skipped: {}", error.toString());
			}
		}
	}

	/**
	 * Only static members exist, so instances are prevented.
	 */
	private BuildQueue() {}
}
