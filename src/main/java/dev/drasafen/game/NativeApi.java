/*
 * Static helpers used by both sides. message() sends text through the right path for the kind of
 * Player it gets. saveStack() and parseStack() convert an ItemStack to and from NBT with
 * ItemStack.CODEC and registry-aware ops built from the given lookup.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Small helpers over host calls, shared by server and client code, so they take only common types. */
public final class NativeApi {
    /** Tells the player something: a chat line, or the action bar text when overlay is true. */
    public static void message(Player player, Component text, boolean overlay) {
        // Server players get it through their connection; a client player shows it directly.
        if (player instanceof ServerPlayer serverPlayer) serverPlayer.sendSystemMessage(text, overlay);
        else player.displayClientMessage(text, overlay);
    }

    /** The stack's saved form (item id, count and changed components). */
    public static CompoundTag saveStack(ItemStack stack, HolderLookup.Provider registries) {
        // Encoding failures are thrown, not logged; the cast holds because the codec writes a
        // stack as a map of fields, which NbtOps makes a CompoundTag.
        return (CompoundTag) ItemStack.CODEC.encodeStart(RegistryOps.create(NbtOps.INSTANCE, registries), stack).getOrThrow();
    }

    /** The stack read back from its saved form; empty, never an exception, when the data is bad. */
    public static Optional<ItemStack> parseStack(HolderLookup.Provider registries, CompoundTag tag) {
        try {
            // resultOrPartial logs a reported error and still returns a partial result when the
            // codec has one, otherwise empty.
            return ItemStack.CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, registries), tag)
                    .resultOrPartial(error -> DrasaFen.LOGGER.warn("Could not read a saved item: {}", error));
        } catch (RuntimeException e) {
            // Unknown items or broken components must not abort a whole inventory load.
            DrasaFen.LOGGER.warn("Could not read a saved item", e);
            return Optional.empty();
        }
    }

    private NativeApi() {}
}
