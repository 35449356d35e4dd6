/*
 * Registers Fabric server callbacks that shield a server player while DreamTrials.active reports
 * them in a trial. Damage is refused, death is turned into a cancel of the trial, and item, block
 * and entity use, attacks and block breaking all fail. A static flag makes repeated init calls
 * register nothing further.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

public final class DreamProtection {
	private static boolean initialized;

	public static void init() {
		if (initialized)
			return;
		initialized = true;
		// Returning false cancels the damage, and entities that are not server players are never
		// affected.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> !(entity instanceof ServerPlayer player)
				|| !DreamTrials.active(player));
		ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
			if (entity instanceof ServerPlayer player && DreamTrials.active(player)) {
				// Health is raised to at least 1 so the player is left alive once the death is
				// refused.
				player.setHealth(Math.max(1.0f, player.getHealth()));
				// A failed cancel is logged, and the death is still refused.
				try {
					DreamTrials.cancel(player);
				} catch (RuntimeException error) {
					DrasaFen.LOGGER.warn(
							"Could not restore a dream player during death protection; recovery remains pending",
							error);
				}
				return false;
			}
			return true;
		});
		// FAIL stops the action for protected players, while PASS lets other handlers and normal
		// handling proceed.
		UseItemCallback.EVENT.register((player, world, hand) -> blocks(player) ? InteractionResult.FAIL
				: InteractionResult.PASS);
		UseBlockCallback.EVENT.register((player, world, hand, hit) -> blocks(player) ? InteractionResult.FAIL
				: InteractionResult.PASS);
		UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> blocks(player) ? InteractionResult.FAIL
				: InteractionResult.PASS);
		AttackBlockCallback.EVENT.register((player, world, hand, pos, side) -> blocks(player) ? InteractionResult.FAIL
				: InteractionResult.PASS);
		AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> blocks(player) ? InteractionResult.FAIL
				: InteractionResult.PASS);
		// This callback cancels the break by returning false, so it negates blocks rather than
		// mapping it to a result.
		PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, block) -> !blocks(player));
	}

	/**
	 * Returns false for client-side Player objects, because only a ServerPlayer can be looked up
	 * in DreamTrials.
	 */
	public static boolean blocks(Player player) {
		return player instanceof ServerPlayer serverPlayer && DreamTrials.active(serverPlayer);
	}

	private DreamProtection() {
	}
}
