/*
 * Determines the gameplay traits of a discovered block at a position and derives harvestability,
 * mining speed and sounds from the vanilla reference blocks named in those traits. at() first
 * reads the DiscoveryBlock.Data block entity. Otherwise it falls back to the thread-local record
 * that postMine installs while its action runs, so trait lookups for that exact world and position
 * still succeed during the action even without such a block entity.
 */
package dev.drasafen.game;

import dev.drasafen.core.BlockTraits;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/** Gameplay traits for discovered blocks using the hidden vanilla block that best imitates them. */
public final class BlockPhysics {

	private record Broken(BlockGetter world, BlockPos pos, BlockTraits traits) {}

	/**
	 * Holds at most one record per thread; postMine saves and restores the outer value, so nested
	 * calls unwind correctly.
	 */
	private static final ThreadLocal<Broken> MINED = new ThreadLocal<>();

	public static BlockTraits at(BlockGetter world, BlockPos pos) {
		if (world.getBlockEntity(pos) instanceof DiscoveryBlock.Data data && data.discovery != null) {
			return data.discovery.blockTraits();
		}
		Broken old = MINED.get();
		// The fallback matches only the same world instance (reference comparison) and an equal
		// position. Every other lookup gets null, which the other methods treat as "no traits".
		return old != null && old.world == world && old.pos.equals(pos) ? old.traits : null;
	}

	public static BlockState reference(BlockTraits traits) {
		return BlockTraits.reference(traits.miningBlock());
	}

	public static boolean canHarvest(BlockTraits traits, ItemStack stack) {
		// Null traits or traits that need no tool always allow harvesting; otherwise the held
		// stack must be a correct tool for the reference mining block.
		return traits == null || !traits.requiresTool() || stack.isCorrectToolForDrops(reference(traits));
	}

	public static float delta(BlockTraits traits, Player player) {
		// Zero hardness returns 1 at once, which also avoids dividing by zero below.
		if (traits.hardness() == 0F) return 1F;
		// Destroy speed against the reference block, divided by hardness, then by 30 with a
		// harvesting tool or by 100 without. Example: speed 8, hardness 2 gives 8/2/30 ≈ 0.133
		// with the right tool, or 8/2/100 = 0.04 without.
		return player.getDestroySpeed(reference(traits)) / traits.hardness()
			/ (canHarvest(traits, player.getMainHandItem()) ? 30 : 100);
	}

	public static SoundType sounds(BlockTraits traits, BlockState fallback) {
		return traits == null ? fallback.getSoundType() : BlockTraits.reference(traits.soundBlock()).getSoundType();
	}

	public static void postMine(BlockGetter world, BlockPos pos, BlockTraits traits, Runnable action) {
		Broken previous = MINED.get();
		// Stores an immutable copy, so a mutable position passed by the caller cannot change the
		// key while the action runs.
		MINED.set(new Broken(world, pos.immutable(), traits));
		try {
			action.run();
		} finally {
			// Restores the outer record for nested calls. With no outer record the value is
			// removed entirely, leaving nothing on the thread.
			if (previous == null) {
				MINED.remove();
			} else {
				MINED.set(previous);
			}
		}
	}

	private BlockPhysics() {}
}
