/*
 * Implements the player commands that create, revise, improve, export, reload and resume generated
 * discoveries, most of them acting on the stack in the main hand. The async commands check their
 * input on the calling thread, start the work through GameServices, and return 1 at once (0 if the
 * input is rejected). Their completion callbacks go back onto the server thread through
 * server.execute before they touch players, inventories or published programs. Two static
 * collections shared by all players limit concurrent work: IMAGINING caps creations at three per
 * player, and PENDING allows one revise, improve or reload per player at a time. Callbacks look
 * the player up again by UUID because the player may have left.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Catalog;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.ModelService;
import dev.drasafen.core.ScriptProgram;
import dev.drasafen.runtime.JavaRuntime;
import dev.drasafen.runtime.LivePrograms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

public final class CreativeWorkshop {
    /**
     * Holds the UUIDs of players with a revise, improve or reload in progress. When Set.add
     * returns false, another job is already running. Every completion path and improve's
     * synchronous-failure path must remove the entry, or that player stays locked out.
     */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();
    /**
     * Counts each player's creations in progress. The key is removed when the count falls to zero,
     * so a missing key means none are running.
     */
    private static final Map<UUID, Integer> IMAGINING = new ConcurrentHashMap<>();

    public static int imagine(ServerPlayer player, String concept) {
        if (!player.isCreative() || concept.isBlank()) {
            NativeApi.message(player, Component.literal("Use creative mode and describe what to create."), false);
            return 0;
        }
        // merge increments before the check. Requests that raise the count to 1, 2 and 3 proceed.
        // A fourth sees 4, is merged back down to 3 and is rejected.
        if (IMAGINING.merge(player.getUUID(), 1, Integer::sum) > 3) {
            IMAGINING.merge(player.getUUID(), -1, Integer::sum);
            NativeApi.message(player, Component.literal("Three designs are already being created. Wait for one to finish."), false);
            return 0;
        }
        // Echoes the concept, cut to its first 80 characters plus an ellipsis when it is longer.
        NativeApi.message(player, Component.literal("Creating " +
                (concept.length() > 80 ? concept.substring(0, 80) + "…" : concept) + ": code, properties and artwork…"), false);
        MinecraftServer server = player.level().getServer();
        UUID owner = player.getUUID();
        // The progress callback is ignored. whenComplete may run on whichever thread finishes the
        // future, so the whole body is re-posted to the server thread.
        GameServices.get(server).imagine(concept, p -> {}).whenComplete((result, error) -> server.execute(() -> {
            // Releases the slot before the error check so both success and failure free it. A
            // count of 1 maps to null, which removes the key.
            IMAGINING.computeIfPresent(owner, (id, count) -> count <= 1 ? null : count - 1);
            ServerPlayer online = server.getPlayerList().getPlayer(owner);
            if (error != null) {
                // Walks to the innermost cause so the player sees the root message rather than a
                // wrapping exception's message.
                Throwable cause = error;
                while (cause.getCause() != null) cause = cause.getCause();
                DrasaFen.LOGGER.warn("Creative design failed: {}", cause.getMessage());
                if (online != null) {
                    NativeApi.message(online, Component.literal("Could not create: " + cause.getMessage()), false);
                }
                return;
            }
            DrasaFen.LOGGER.info("Creative design {} completed in {}ms", result.discovery().readableName(), result.millis());
            // The item and the research credit are given only if the creator is online when the
            // design finishes; otherwise the design is only logged.
            if (online != null) {
                WishRitual.deliver(server, online.getUUID(), Stacks.create(result.discovery()), "creation completed during dream");
                ResearchState.get(server).discovered(online, result.discovery(), true);
                // Builds a message like "Name created in 12s: tagline instructions". millis/1000
                // is integer division, so 1999 ms shows as 1s. A missing or blank tagline ends the
                // sentence with a period.
                String tagline = result.discovery().effectReasons() == null ? null : result.discovery().effectReasons().get("tagline");
                String ability = result.discovery().program() == null
                        ? "" : result.discovery().program().instructions();
                NativeApi.message(online, Component.literal(result.discovery().readableName()
                        + " created in " + (result.millis() / 1000) + "s"
                        + (tagline == null || tagline.isBlank() ? "." : ": " + tagline)
                        + (ability.isBlank() ? "" : " " + ability)), false);
            }
        }));
        return 1;
    }

    public static int complete(ServerPlayer player) {
        Discovery d = Stacks.definition(player.getMainHandItem());
        // An empty hand or a block discovery goes to ModelRepair.block. Only the "robot" family
        // continues, and its fixed request goes through revise's checks like typed text.
        if (d == null || d.family().equals("block")) return ModelRepair.block(player, true);
        if (!d.family().equals("robot")) {
            NativeApi.message(player, Component.literal("Hold a discovered block, creature or vehicle to complete its defining functionality."), false);
            return 0;
        }
        return revise(player, "Complete the ordinary defining functionality of this creature/vehicle from its " +
                "identity and ingredients. Do not merely provide mounting and generic driving. Implement its actual " +
                "propulsion, appropriate terrain constraints, resource use and interactions where its meaning requires " +
                "them; biological creatures need appropriate autonomous behavior. Choose what belongs from the concept, " +
                "not a fixed mechanic list. Preserve identity, appearance, saved resources and cargo. Controls must " +
                "match code and use the correct movement units/sign. Do not claim actions you have not implemented.");
    }

    public static int revise(ServerPlayer player, String request) {
        Discovery old = Stacks.definition(player.getMainHandItem());
        // Rejects a blank request or one longer than 1000 characters before any job is locked or
        // started.
        if (old == null || request.isBlank() || request.length() > 1000) {
            NativeApi.message(player, Component.literal("Hold a discovery and use /ic revise <behavior change, up to 1000 characters>."), false);
            return 0;
        }
        if (!PENDING.add(player.getUUID())) {
            NativeApi.message(player, Component.literal("Your code is still being written."), false);
            return 0;
        }
        MinecraftServer server = player.level().getServer();
        UUID owner = player.getUUID();
        NativeApi.message(player, Component.literal("Writing Java behavior for " + old.readableName() + "…"), false);
        // Unlike improve, a synchronous throw from revise here escapes before the callback is
        // attached, leaving PENDING set.
        GameServices.get(server).revise(old, request).whenComplete((updated, error) -> server.execute(() -> {
            PENDING.remove(owner);
            ServerPlayer online = server.getPlayerList().getPlayer(owner);
            if (error != null) {
                Throwable cause = error;
                while (cause.getCause() != null) cause = cause.getCause();
                if (online != null) {
                    NativeApi.message(online, Component.literal("Code unchanged: " + cause.getMessage()), false);
                }
                return;
            }
            // Publishes the program server-wide before the online check, so the change applies
            // even if the requester has left.
            LivePrograms.publish(server, updated);
            if (online == null) return;
            // Only stacks with the same discovery id are passed to LivePrograms.item. The stacks
            // stay in their slots.
            for (int i = 0; i < online.getInventory().getContainerSize(); i++) {
                ItemStack stack = online.getInventory().getItem(i);
                Discovery definition = Stacks.definition(stack);
                if (definition == null || !definition.id().equals(updated.id())) continue;
                LivePrograms.item(stack, online.level());
            }
            // Marks the inventory changed and broadcasts the menu so the client sees the refreshed
            // stacks.
            online.getInventory().setChanged();
            online.containerMenu.broadcastChanges();
            NativeApi.message(online, Component.literal("Java code updated. "
                    + updated.program().instructions()
                    + " Loaded copies update live and keep their saved resources. Previous source is backed up."), false);
        }));
        return 1;
    }

    public static int improve(ServerPlayer player, String feedback) {
        Discovery old = Stacks.definition(player.getMainHandItem());
        if (old == null || feedback == null || feedback.isBlank() || feedback.length() > 1000) {
            NativeApi.message(player, Component.literal(
                    "Hold a discovery and use /ic improve <what to improve, up to 1000 characters>."), false);
            return 0;
        }
        if (!PENDING.add(player.getUUID())) {
            NativeApi.message(player, Component.literal("Your discovery is still being prepared."), false);
            return 0;
        }
        MinecraftServer server = player.level().getServer();
        UUID owner = player.getUUID();
        NativeApi.message(player, Component.literal(
                "Improving " + old.readableName() + " from your feedback…"), false);
        // The call is wrapped because improve can fail synchronously. In that case no callback
        // runs, so PENDING is released here and 0 is returned.
        CompletableFuture<Discovery> refinement;
        try {
            refinement = GameServices.get(server).improve(old, feedback);
        } catch (RuntimeException error) {
            PENDING.remove(owner);
            NativeApi.message(player, Component.literal("Discovery unchanged: " + error.getMessage()), false);
            return 0;
        }
        refinement.whenComplete((updated, error) -> server.execute(() -> {
            PENDING.remove(owner);
            ServerPlayer online = server.getPlayerList().getPlayer(owner);
            if (error != null) {
                Throwable cause = error;
                while (cause.getCause() != null) cause = cause.getCause();
                if (online != null) {
                    NativeApi.message(online, Component.literal("Discovery unchanged: "
                            + cause.getMessage()), false);
                }
                return;
            }
            // Accepts the result only if id, family, shape, stats and traits are unchanged.
            // Objects.equals treats two null stats or traits as equal. A rejected result is never
            // published, so every existing copy keeps the old definition.
            if (updated == null || !old.id().equals(updated.id()) || !old.family().equals(updated.family())
                    || !old.shape().equals(updated.shape())
                    || !Objects.equals(old.stats(), updated.stats())
                    || !Objects.equals(old.traits(), updated.traits())) {
                DrasaFen.LOGGER.warn("Rejected refinement with changed identity or native properties for {}", old.id());
                if (online != null) {
                    NativeApi.message(online, Component.literal(
                            "Improvement could not preserve this discovery's identity and native properties. Existing items kept."), false);
                }
                return;
            }
            LivePrograms.publish(server, updated);
            if (online == null) return;
            // Counts every replaced stack, including one carried on the cursor, for the summary
            // message.
            int refreshed = 0;
            for (int i = 0; i < online.getInventory().getContainerSize(); i++) {
                ItemStack stack = online.getInventory().getItem(i);
                Discovery definition = Stacks.definition(stack);
                if (definition == null || !definition.id().equals(updated.id())) continue;
                // Each matching slot is replaced with a rebuilt stack rather than modified in
                // place.
                online.getInventory().setItem(i, improvedCopy(stack, updated));
                refreshed++;
            }
            // A stack held on the cursor in an open menu is not in an inventory slot, so it is
            // checked and replaced separately.
            ItemStack cursor = online.containerMenu.getCarried();
            Discovery cursorDefinition = Stacks.definition(cursor);
            if (cursorDefinition != null && cursorDefinition.id().equals(updated.id())) {
                online.containerMenu.setCarried(improvedCopy(cursor, updated));
                refreshed++;
            }
            online.getInventory().setChanged();
            online.containerMenu.broadcastChanges();
            String instructions = updated.program() == null ? "" : updated.program().instructions();
            NativeApi.message(online, Component.literal(updated.readableName()
                    + " improved. " + refreshed + " inventory copies refreshed; saved state and wear retained."
                    + (instructions.isBlank() ? "" : " " + instructions)
                    + " Use /ic refresh on other copies."), false);
        }));
        return 1;
    }

    /**
     * Rebuilds the stack under the new definition, then copies back the count. Damage is copied
     * only when both the old and new stacks are damageable.
     */
    private static ItemStack improvedCopy(ItemStack stack, Discovery updated) {
        ItemStack refreshed = Stacks.reclassified(stack, updated);
        refreshed.setCount(stack.getCount());
        if (stack.isDamageableItem() && refreshed.isDamageableItem()) {
            refreshed.setDamageValue(stack.getDamageValue());
        }
        // Clear only the recorded fault; the rest of the saved state is kept.
        CompoundTag state = ScriptRuntime.state(refreshed);
        state.remove("_ic_error");
        ScriptRuntime.state(refreshed, state);
        return refreshed;
    }

    public static int source(ServerPlayer player) {
        Discovery d = Stacks.definition(player.getMainHandItem());
        if (d == null || d.program() == null) {
            NativeApi.message(player, Component.literal("Hold an object with generated behavior."), false);
            return 0;
        }
        MinecraftServer server = player.level().getServer();
        // The file is named by discovery id, with .java for API version 2 and .lua otherwise. For
        // a version-2 program with id "abc" this writes abc.java plus abc.client.java, which is
        // empty when there is no client source.
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("drasafen/program-sources")
                .resolve(d.id() + (d.program().apiVersion() == 2 ? ".java" : ".lua"));
        GameServices.get(server).inspect(() -> {
            Catalog.atomicWrite(file, d.program().source());
            if (d.program().apiVersion() == 2) {
                Catalog.atomicWrite(file.resolveSibling(d.id() + ".client.java"),
                        d.program().clientSource() == null ? "" : d.program().clientSource());
            }
            return file;
        }).whenComplete((path, error) -> server.execute(() -> {
            // Uses the captured player and its disconnect flag instead of looking the player up
            // again by UUID.
            if (!player.hasDisconnected()) {
                NativeApi.message(player, Component.literal(error == null
                        ? "Saved generated source: drasafen/program-sources/" + file.getFileName()
                        : "Could not save source"), false);
            }
        }));
        return 1;
    }

    public static int reload(ServerPlayer player) {
        Discovery old = Stacks.definition(player.getMainHandItem());
        // Reload accepts only version-2 (Java) programs whose id is exactly 64 lowercase hex
        // characters, so the file names built from it contain only hex digits.
        if (old == null || old.program() == null || old.program().apiVersion() != 2 || !old.id().matches("[a-f0-9]{64}")) {
            NativeApi.message(player, Component.literal(
                    "Hold a discovery with Java code. /ic script exports its source before editing."), false);
            return 0;
        }
        if (!PENDING.add(player.getUUID())) {
            NativeApi.message(player, Component.literal("Your code is still being prepared."), false);
            return 0;
        }
        MinecraftServer server = player.level().getServer();
        UUID owner = player.getUUID();
        // The start time is taken here so the reported duration covers the file read, the check
        // and the catalog update. It is converted to milliseconds by dividing by 1,000,000.
        long started = System.nanoTime();
        Path directory = server.getWorldPath(LevelResource.ROOT).resolve("drasafen/program-sources");
        GameServices.get(server).background(() -> {
            Path source = directory.resolve(old.id() + ".java");
            Path client = directory.resolve(old.id() + ".client.java");
            // && binds tighter than ||, so the client file's size is checked only if it exists.
            // The main source must be a regular file, and each file may be at most 256,000 bytes.
            if (!Files.isRegularFile(source) || Files.size(source) > 256_000
                    || Files.exists(client) && Files.size(client) > 256_000) {
                throw new IllegalArgumentException("Export with /ic script, then edit the source files.");
            }
            // An exported client file overrides the old client source. A blank result becomes null
            // in the program.
            String visual = Files.exists(client)
                    ? Files.readString(client) : old.program().clientSource();
            // Only the source texts come from disk. Instructions, scale and seat are carried over
            // from the old program, and checked() runs before the catalog replaces the program.
            ScriptProgram program = new ScriptProgram(2, Files.readString(source),
                    old.program().instructions(), old.program().scale(), old.program().seat(),
                    visual == null || visual.isBlank() ? null : visual).checked();
            return GameServices.get(server).catalog.replaceProgram(old, program);
        }).whenComplete((updated, error) -> server.execute(() -> {
            PENDING.remove(owner);
            ServerPlayer online = server.getPlayerList().getPlayer(owner);
            if (error != null) {
                Throwable reason = error;
                while (reason.getCause() != null) reason = reason.getCause();
                if (online != null) {
                    NativeApi.message(online, Component.literal("Code unchanged: " + reason.getMessage()), false);
                }
                return;
            }
            LivePrograms.publish(server, updated);
            if (online != null) {
                // Unlike revise, every inventory slot is passed to LivePrograms.item, not just
                // stacks with this discovery's id.
                for (int i = 0; i < online.getInventory().getContainerSize(); i++) {
                    LivePrograms.item(online.getInventory().getItem(i), online.level());
                }
                online.getInventory().setChanged();
                online.containerMenu.broadcastChanges();
                NativeApi.message(online, Component.literal("Code reloaded in "
                        + (System.nanoTime() - started) / 1_000_000L + " ms. State retained; no API request."), false);
            }
        }));
        return 1;
    }

    public static int prompt(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("drasafen/prompts/system-prompt.txt");
        // Writes ModelService.promptDump to a file in the world folder. The command source is told
        // the path or the error either way.
        GameServices.get(server).inspect(() -> {
            Catalog.atomicWrite(file, ModelService.promptDump());
            return file;
        }).whenComplete((path, error) -> server.execute(() -> source.sendSuccess(() -> Component.literal(error == null
                ? "Prompt written: " + path : "Prompt not written: " + error), false)));
        return 1;
    }

    public static int setup(ServerPlayer player) {
        var server = player.level().getServer();
        // Only the owner of an integrated singleplayer server gets the setup screen. Dedicated
        // servers and other players are sent to the config file. A null server falls through to
        // sending the screen.
        if (server != null && (server.isDedicatedServer() || !server.isSingleplayerOwner(
                new NameAndId(player.getGameProfile())))) {
            NativeApi.message(player, Component.literal("On this server the owner chooses the AI provider, key and model in config/drasafen-openai.json."), false);
            return 0;
        }
        Network.send(player, "ai_setup", "{}");
        return 1;
    }

    public static int resume(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        Discovery d = Stacks.definition(stack);
        if (d == null || d.program() == null) {
            NativeApi.message(player, Component.literal("Hold an object with generated behavior."), false);
            return 0;
        }
        CompoundTag state = ScriptRuntime.state(stack);
        // Resuming only makes sense after a recorded fault, so a stack without "_ic_error" is left
        // alone and 0 is returned.
        if (!state.contains("_ic_error")) {
            NativeApi.message(player, Component.literal("This object's behavior is already active."), false);
            return 0;
        }
        // Clears the fault, resets the stack's Java runtime, then writes the state back. Code and
        // other saved keys stay as they were.
        state.remove("_ic_error");
        JavaRuntime.reset(stack);
        ScriptRuntime.state(stack, state);
        NativeApi.message(player, Component.literal("Behavior re-enabled. The saved code and resources are unchanged."), false);
        return 1;
    }

    private CreativeWorkshop() {
    }
}
