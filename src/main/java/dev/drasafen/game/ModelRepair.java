/*
 * Runs four player commands that rebuild a held discovery through an asynchronous GameServices job
 * and then apply the result. Each command checks the held item on the calling thread, queues the
 * job and returns 1, or returns 0 with a chat message if it rejects the request. The job's
 * completion is moved onto the server thread with server.execute, where the player is looked up
 * again by UUID and every inventory slot holding the same discovery id is rewritten. block,
 * classify and start share PENDING, so a player can have only one of these jobs running at a time;
 * refresh does not use it.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class ModelRepair {
  /**
   * UUIDs of players with a job in flight. add returning false is what rejects a second request.
   * It is a concurrent set because classify and start remove entries on the job's completion
   * thread, not the server thread.
   */
  private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

  /**
   * When complete is true, service.complete rebuilds both behaviour program and block traits;
   * otherwise service.physics rebuilds only the traits.
   */
  public static int block(ServerPlayer player, boolean complete) {
    // Uses the player's block reach, partial tick 0 and no fluid hits; target stays null unless a
    // block was hit, and is made immutable because the callback reads it later.
    HitResult hit = player.pick(player.blockInteractionRange(), 0F, false);
    var target = hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK ? b.getBlockPos().immutable() : null;
    Discovery held = Stacks.definition(player.getMainHandItem());
    // A held block discovery wins over the looked-at one, but target is still kept and only gets
    // updated later if its discovery id matches the result.
    var selected = held != null && held.family().equals("block") ? held
        : target != null && player.level().getBlockEntity(target) instanceof DiscoveryBlock.Data data ? data.discovery : null;
    // The held branch already checks the family, so this check matters for a placed block whose
    // discovery is not of the block family.
    if (selected == null || !selected.family().equals("block")) {
      NativeApi.message(player, Component.literal("Hold a discovered block or look directly at a placed one."), false);
      return 0;
    }
    // The job receives a copy whose parents were each passed through Stacks.withVanillaStats; this
    // copy is also what log lines and messages name.
    var old = selected.withParents(selected.parents().stream().map(Stacks::withVanillaStats).toList());
    // From here on no early return releases the reservation; only the completion callback removes
    // it.
    if (!PENDING.add(player.getUUID())) {
      NativeApi.message(player, Component.literal("Your discovery is still being updated."), false);
      return 0;
    }
    MinecraftServer server = player.level().getServer();
    ServerLevel world = player.level();
    UUID owner = player.getUUID();
    NativeApi.message(player, Component.literal((complete
        ? "Authoring functionality and physics for "
        : "Authoring mining properties for ") + old.readableName() + "…"), false);
    var service = GameServices.get(server);
    (complete ? service.complete(old) : service.physics(old)).whenComplete((updated, error) -> server.execute(() -> {
      PENDING.remove(owner);
      ServerPlayer online = server.getPlayerList().getPlayer(owner);
      if (error != null) {
        DrasaFen.LOGGER.warn("Block update failed for {}", old.id(), error);
        if (online != null) NativeApi.message(online, Component.literal("Could not update the block. Existing items are unchanged."), false);
        return;
      }
      // An offline player's items are not touched, though the job's result is not retried later.
      if (online == null) return;
      // Block traits are always replaced, the program only when complete is set; the stack count
      // is copied explicitly onto the rebuilt stack.
      for (int i = 0; i < online.getInventory().getContainerSize(); i++) {
        ItemStack stack = online.getInventory().getItem(i);
        var d = Stacks.definition(stack);
        if (d != null && d.id().equals(updated.id())) {
          ItemStack next = Stacks.reclassified(stack, d.withBlockTraits(updated.blockTraits()).withProgram(complete ? updated.program() : d.program()));
          next.setCount(stack.getCount());
          // Clears the _ic_error entry from the script state so a stale error marker does not stay
          // with the new program.
          if (complete) { CompoundTag st = ScriptRuntime.state(next); st.remove("_ic_error"); ScriptRuntime.state(next, st); }
          online.getInventory().setItem(i, next);
        }
      }
      // hasChunkAt limits the placed-block update to a target whose chunk is loaded.
      if (target != null && world.hasChunkAt(target)) {
        var blockEntity = world.getBlockEntity(target);
        // Changed only if the block still holds the same discovery id and the player has
        // gamemaster permission or matches placedBy.
        if (blockEntity instanceof DiscoveryBlock.Data placed && placed.discovery != null &&
            placed.discovery.id().equals(updated.id()) &&
            (online.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER) ||
                online.getStringUUID().equals(placed.placedBy))) {
          placed.discovery = placed.discovery.withBlockTraits(updated.blockTraits());
          if (complete) {
            placed.discovery = placed.discovery.withProgram(updated.program());
            placed.scriptState.remove("_ic_error");
            placed.drasafen$setModule(null);
          }
          placed.setChanged();
          BlockState state = world.getBlockState(target);
          // The block's LIGHT property is set to the new luminance, then setBlock and
          // sendBlockUpdated both use UPDATE_ALL.
          BlockState next = state.setValue(DiscoveryBlock.LIGHT, updated.blockTraits().luminance());
          world.setBlock(target, next, Block.UPDATE_ALL);
          world.sendBlockUpdated(target, state, next, Block.UPDATE_ALL);
        }
      }
      // Marking the inventory changed and broadcasting the menu makes the open container resend
      // the rewritten slots.
      online.getInventory().setChanged();
      online.containerMenu.broadcastChanges();
      NativeApi.message(online, Component.literal("Updated " + updated.readableName() + ". " +
          (complete && updated.program() != null ? updated.program().instructions() : "Physical properties are in its tooltip.") +
          " Other placed copies keep their saved version; pick up and /ic refresh. Previous version backed up."), false);
    }));
    return 1;
  }

  /**
   * Accepts only a held discovery with no program whose family is not block, robot, armor or
   * consumable, and rebuilds it with service.classify.
   */
  public static int classify(ServerPlayer player) {
    Discovery held = Stacks.definition(player.getMainHandItem());
    if (held == null || held.program() != null ||
        Set.of("block", "robot", "armor", "consumable").contains(held.family())) {
      NativeApi.message(player, Component.literal("Hold a legacy handheld item without generated behavior to repair its primary interaction."), false);
      return 0;
    }
    var old = held.withParents(held.parents().stream().map(Stacks::withVanillaStats).toList());
    if (!PENDING.add(player.getUUID())) {
      NativeApi.message(player, Component.literal("Your item is still being rebuilt."), false);
      return 0;
    }
    MinecraftServer server = player.level().getServer();
    UUID owner = player.getUUID();
    NativeApi.message(player, Component.literal("Rebuilding " + old.readableName() + " from its ingredients. Its image and identity are kept; equipment stats will reflect the inputs."), false);
    // Unlike block, the reservation is dropped on the completion thread before the server-thread
    // work runs, so a new request can be accepted before this inventory update finishes.
    GameServices.get(server).classify(old).whenComplete((updated, error) -> {
      PENDING.remove(owner);
      server.execute(() -> {
        ServerPlayer online = server.getPlayerList().getPlayer(owner);
        if (error != null) {
          DrasaFen.LOGGER.error("Could not classify {}", old.id(), error);
          if (online != null) NativeApi.message(online,
              Component.literal("Could not repair this item's interaction while preserving its properties. Item unchanged."), false);
          return;
        }
        if (online == null) return;
        // Collects stacks that no longer fit after the rebuilt item's smaller maximum stack size.
        List<ItemStack> extra = new ArrayList<>();
        for (int i = 0; i < online.getInventory().getContainerSize(); i++) {
          var stack = online.getInventory().getItem(i);
          var d = Stacks.definition(stack);
          if (d != null && d.id().equals(updated.id()))
            online.getInventory().setItem(i, reclassifyStack(stack, updated, extra));
        }
        // The stack held on the cursor is not an inventory slot, so it is matched and rebuilt
        // separately.
        ItemStack cursor = online.containerMenu.getCarried();
        var cursorDefinition = Stacks.definition(cursor);
        if (cursorDefinition != null && cursorDefinition.id().equals(updated.id()))
          online.containerMenu.setCarried(reclassifyStack(cursor, updated, extra));
        // Each leftover stack goes through WishRitual.deliver to the player's UUID with a reason
        // text.
        extra.forEach(leftover -> WishRitual.deliver(server, online.getUUID(), leftover, "model repair completed during dream"));
        online.getInventory().setChanged();
        online.containerMenu.broadcastChanges();
        NativeApi.message(online, Component.literal("Interaction and equipment stats rebuilt: " +
            Stacks.familyName(updated.family()) + ". Inventory copies and future crafts use them; the artwork is kept."), false);
      });
    });
    return 1;
  }

  // Items beyond the rebuilt stack's max size are split into extra stacks.
  private static ItemStack reclassifyStack(ItemStack old, Discovery updated, List<ItemStack> extra) {
    ItemStack rebuilt = Stacks.reclassified(old, updated);
    int limit = rebuilt.getMaxStackSize();
    int remaining = old.getCount();
    rebuilt.setCount(Math.min(limit, remaining));
    remaining -= rebuilt.getCount();
    while (remaining > 0) {
      int count = Math.min(limit, remaining);
      // Extra stacks are copies of rebuilt, so they carry its components with their own count.
      extra.add(rebuilt.copyWithCount(count));
      remaining -= count;
    }
    return rebuilt;
  }

  /**
   * Rebuilds the held discovery's model with service.remodel; armor is refused and the player is
   * pointed to /ic improve instead.
   */
  public static int start(ServerPlayer player) {
    var old = Stacks.definition(player.getMainHandItem());
    if (old == null) {
      NativeApi.message(player, Component.literal("Hold a discovery to rebuild its model."), false);
      return 0;
    }
    if (old.family().equals("armor")) {
      NativeApi.message(player, Component.literal("Use /ic improve <feedback> to refine worn armor."), false);
      return 0;
    }
    if (!PENDING.add(player.getUUID())) {
      NativeApi.message(player, Component.literal("Your model is still being rebuilt."), false);
      return 0;
    }
    MinecraftServer server = player.level().getServer();
    UUID owner = player.getUUID();
    NativeApi.message(player, Component.literal("Rebuilding " + old.readableName() + ". Its name, abilities and quantity are kept."), false);
    GameServices.get(server).remodel(old).whenComplete((updated, error) -> {
      PENDING.remove(owner);
      server.execute(() -> {
        ServerPlayer online = server.getPlayerList().getPlayer(owner);
        if (error != null) {
          DrasaFen.LOGGER.error("Could not rebuild model {}", old.id(), error);
          if (online != null) NativeApi.message(online, Component.literal("Could not rebuild the model. Your item is unchanged."), false);
          return;
        }
        if (online == null) return;
        for (int i = 0; i < online.getInventory().getContainerSize(); i++) {
          var stack = online.getInventory().getItem(i);
          var d = Stacks.definition(stack);
          if (d != null && d.id().equals(updated.id())) {
            // Only the discovery entry in the custom data is replaced with the encoded result;
            // count and other custom data stay as they are, unlike the other commands, which go
            // through Stacks.reclassified.
            CompoundTag data = stack.get(DataComponents.CUSTOM_DATA).copyTag();
            data.putString("discovery", DiscoveryCodec.encode(updated));
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
          }
        }
        online.getInventory().setChanged();
        online.containerMenu.broadcastChanges();
        NativeApi.message(online, Component.literal("Model rebuilt. Inventory copies and future crafts use the new appearance. Pick up placed copies and run /ic refresh to update them."), false);
      });
    });
    return 1;
  }

  /**
   * Takes no PENDING reservation; it loads the saved catalog entry for the held id and copies its
   * art, program and block traits onto matching stacks.
   */
  public static int refresh(ServerPlayer player) {
    MinecraftServer server = player.level().getServer();
    UUID owner = player.getUUID();
    Discovery held = Stacks.definition(player.getMainHandItem());
    if (held == null) {
      NativeApi.message(player, Component.literal("Hold a discovery to load its saved appearance."), false);
      return 0;
    }
    // The catalog lookup runs inside the inspect job; a null result is handled the same as an
    // error.
    GameServices.get(server).inspect(() -> GameServices.get(server).catalog.get(held.id()))
        .whenComplete((saved, error) -> server.execute(() -> {
          ServerPlayer online = server.getPlayerList().getPlayer(owner);
          // The offline check comes first, so a failure for a player who has left is not reported.
          if (online == null) return;
          if (error != null || saved == null) {
            NativeApi.message(online, Component.literal("Could not load the saved model."), false);
            return;
          }
          for (int i = 0; i < online.getInventory().getContainerSize(); i++) {
            var stack = online.getInventory().getItem(i);
            var d = Stacks.definition(stack);
            if (d != null && d.id().equals(saved.id())) {
              ItemStack refreshed = Stacks.reclassified(stack, d.withArt(saved.art()).withProgram(saved.program())
                  .withBlockTraits(saved.blockTraits()));
              refreshed.setCount(stack.getCount());
              // The _ic_error entry is cleared on every refreshed stack, because the saved program
              // always replaces the old one here.
              CompoundTag script = ScriptRuntime.state(refreshed);
              script.remove("_ic_error");
              ScriptRuntime.state(refreshed, script);
              online.getInventory().setItem(i, refreshed);
            }
          }
          online.getInventory().setChanged();
          online.containerMenu.broadcastChanges();
          NativeApi.message(online, Component.literal("Saved appearance, behavior and block physics applied."), false);
        }));
    return 1;
  }
}
