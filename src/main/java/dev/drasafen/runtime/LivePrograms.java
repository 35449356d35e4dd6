/*
 * Tracks, per running server, the newest catalog version of each discovery and applies its program
 * (and, for robots, its mob traits) to saved copies. current() seeds the per-server map with the
 * saved copy and fetches the catalog entry in the background, so the first call for an id returns
 * the saved copy and later calls see the catalog result. publish() overwrites an entry directly
 * and sends it to every online player, and item() writes any change back into a stack's custom
 * data and lore.
 */
package dev.drasafen.runtime;

import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.core.ItemTraits;
import dev.drasafen.core.MobTraits;
import dev.drasafen.game.GameServices;
import dev.drasafen.game.Network;
import dev.drasafen.game.Stacks;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Keeps each discovery's newest visual revision current per server. */
public final class LivePrograms {
    /**
     * Keyed weakly by server, so a stopped server's map can be collected. The inner map goes from
     * discovery id to the newest known version.
     */
    private static final Map<MinecraftServer, Map<String, Discovery>> LATEST = new WeakHashMap<>();

    public static Discovery current(ServerLevel world, Discovery saved) {
        if (saved == null) return null;
        MinecraftServer server = world.getServer();
        Map<String, Discovery> versions = LATEST.computeIfAbsent(server, ignored -> new HashMap<>());
        if (!versions.containsKey(saved.id())) {
            // The saved copy is a placeholder so the lookup starts once per id. The identity check
            // below lets a publish() that lands before the lookup finishes win over the older
            // catalog result.
            versions.put(saved.id(), saved);
            GameServices.get(server).inspect(() -> GameServices.get(server).catalog.get(saved.id()))
                    .whenComplete((found, error) -> server.execute(() -> {
                        if (error == null && found != null && versions.get(saved.id()) == saved) {
                            versions.put(saved.id(), found);
                        }
                    }));
        }
        Discovery latest = versions.get(saved.id());
        MobTraits oldMob = saved.traits() == null ? null : saved.traits().mob();
        MobTraits newMob = latest.traits() == null ? null : latest.traits().mob();
        Discovery current = saved;
        // Only the robot family picks up changed mob traits. Food, armor, consumable and block
        // traits always stay as saved.
        if (!Objects.equals(oldMob, newMob) && saved.family().equals("robot")) {
            ItemTraits traits = saved.traits();
            current = current.withTraits(new ItemTraits(
                    traits == null ? null : traits.food(), traits == null ? null : traits.armor(),
                    traits == null ? null : traits.consumable(), traits == null ? null : traits.block(), newMob));
        }
        // When neither traits nor program change, the saved object itself is returned; item()
        // relies on this through its identity check.
        return Objects.equals(current.program(), latest.program())
                ? current : current.withProgram(latest.program());
    }

    public static void publish(MinecraftServer server, Discovery updated) {
        LATEST.computeIfAbsent(server, ignored -> new HashMap<>()).put(updated.id(), updated);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Network.send(player, "visual_revision", DiscoveryCodec.encode(updated));
        }
    }

    public static Discovery item(ItemStack stack, ServerLevel world) {
        Discovery saved = Stacks.definition(stack);
        Discovery current = current(world, saved);
        // Identity, not equals: any replacement means the stack gets the new encoding, its stored
        // script error is cleared and its lore is rebuilt.
        if (current != saved) {
            CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            data.putString("discovery", DiscoveryCodec.encode(current));
            CompoundTag state = data.getCompoundOrEmpty("ic_script");
            state.remove("_ic_error");
            data.put("ic_script", state);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
            stack.set(DataComponents.LORE, Stacks.lore(current));
        }
        // Programs with a client part need a per-stack instance id. It is generated once and then
        // kept, because later calls find it non-empty.
        if (current != null && current.program() != null && current.program().hasClient()
                && Stacks.instance(stack).isEmpty()) {
            CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            data.putString("ic_instance", UUID.randomUUID().toString());
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        }
        return current;
    }

    public static void clear(MinecraftServer server) {
        LATEST.remove(server);
    }

    private LivePrograms() {}
}
