/*
 * Checks that the mod's initializer registered its blocks, items, block entity types, menu, entity
 * types, command trees, lifecycle listeners and client receivers, without a running game.
 * ModInit.ensure runs first, since every registry lookup depends on it. A MinecraftServer with one
 * ServerLevel on the temp world then provides the command dispatcher. A source with no permissions
 * and an all-permissions copy of it show which nodes are gated. A ServerPlayer on the same server
 * then sends one payload of each client type.
 */
package dev.drasafen;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import dev.drasafen.game.CrafterEntity;
import dev.drasafen.game.DiscoveryArmorItem;
import dev.drasafen.game.DiscoveryBowItem;
import dev.drasafen.game.DiscoveryCrossbowItem;
import dev.drasafen.game.DiscoveryItem;
import dev.drasafen.game.LiveNetwork;
import dev.drasafen.game.Network;
import dev.drasafen.game.WishItem;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.drasafen.DrasaFen.id;
import static org.junit.jupiter.api.Assertions.*;

class DrasaFenTest {
    /**
     * Not static, so each test gets its own directory, which becomes the server's world.
     */
    @TempDir Path world;

    /**
     * Looks up a name in the mod's namespace; a missing entry throws an AssertionError naming the
     * registry, so it fails as an assertion rather than as NoSuchElementException.
     */
    private static <T> T registered(Registry<T> registry, String name) {
        return registry.getOptional(id(name)).orElseThrow(() -> new AssertionError(name + " is not in " + registry));
    }

    @Test
    void initializeRegistersCommandsContentAndListeners() {
        // Bootstraps and initializes the mod at most once per JVM, so this works whichever test
        // class ran first.
        ModInit.ensure();

        // Blocks, and the items that place them; discovery_block is placed by the "block" family item.
        for (String name : List.of("crafter", "astral_crafter", "heart"))
            assertSame(registered(BuiltInRegistries.BLOCK, name), ((BlockItem) registered(BuiltInRegistries.ITEM, name)).getBlock());
        Block discoveryBlock = registered(BuiltInRegistries.BLOCK, "discovery_block");
        assertSame(discoveryBlock, ((BlockItem) registered(BuiltInRegistries.ITEM, "discovery_block")).getBlock());

        for (String family : List.of("material", "food", "weapon", "tool", "robot", "consumable", "device"))
            assertInstanceOf(DiscoveryItem.class, registered(BuiltInRegistries.ITEM, "discovery_" + family));
        assertInstanceOf(DiscoveryBowItem.class, registered(BuiltInRegistries.ITEM, "discovery_bow"));
        assertInstanceOf(DiscoveryCrossbowItem.class, registered(BuiltInRegistries.ITEM, "discovery_crossbow"));
        assertInstanceOf(ArrowItem.class, registered(BuiltInRegistries.ITEM, "discovery_arrow"));
        for (String slot : List.of("head", "chest", "legs", "feet"))
            assertInstanceOf(DiscoveryArmorItem.class, registered(BuiltInRegistries.ITEM, "discovery_armor_" + slot));
        for (String wish : List.of("wish_shard", "wish_crystal", "wish_heart"))
            assertInstanceOf(WishItem.class, registered(BuiltInRegistries.ITEM, wish));
        registered(BuiltInRegistries.ITEM, "journal");

        // One block entity type serves both crafters; the discovery block has its own.
        var crafterType = registered(BuiltInRegistries.BLOCK_ENTITY_TYPE, "crafter");
        // The one crafter type must create a CrafterEntity for the default state of both crafter
        // blocks.
        for (String crafter : List.of("crafter", "astral_crafter"))
            assertInstanceOf(CrafterEntity.class, crafterType.create(BlockPos.ZERO, registered(BuiltInRegistries.BLOCK, crafter).defaultBlockState()));
        assertNotNull(registered(BuiltInRegistries.BLOCK_ENTITY_TYPE, "discovery").create(BlockPos.ZERO, discoveryBlock.defaultBlockState()));
        assertNotNull(registered(BuiltInRegistries.MENU, "crafter"));
        assertNotNull(DefaultAttributes.getSupplier(registered(BuiltInRegistries.ENTITY_TYPE, "robot")), "a robot cannot spawn without attributes");
        assertNotNull(registered(BuiltInRegistries.ENTITY_TYPE, "script_body"));

        // Commands, as the server builds its dispatcher.
        MinecraftServer server = new MinecraftServer(world, false);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, null, null);
        server.addLevel(level);
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        // getChild returns null for a missing node, which the asserts below catch.
        CommandNode<CommandSourceStack> ic = dispatcher.getRoot().getChild("ic"), imagine = dispatcher.getRoot().getChild("imagine");
        assertNotNull(ic);
        assertNotNull(imagine);
        assertNotNull(imagine.getChild("idea"));
        for (String child : List.of("ai", "book", "imagine", "mod", "mods", "modon", "modoff", "moddel", "modfix", "revise",
                "improve", "script", "resume", "remodel", "physics", "wishes", "mcp", "wishfor", "skyblock", "wake"))
            assertNotNull(ic.getChild(child), "/ic " + child);
        // A console-like source with no permissions; withPermission gives a copy of it with all
        // permissions.
        CommandSourceStack guest = new CommandSourceStack(server, Vec3.ZERO, level, PermissionSet.NO_PERMISSIONS, "guest", Component.literal("guest"), server, null);
        CommandSourceStack op = guest.withPermission(PermissionSet.ALL_PERMISSIONS);
        // These three nodes must refuse the guest and accept the operator.
        for (CommandNode<CommandSourceStack> gated : List.of(imagine, ic.getChild("imagine"), ic.getChild("mod"))) {
            assertFalse(gated.canUse(guest), gated.getName());
            assertTrue(gated.canUse(op), gated.getName());
        }
        // The book stays open to everyone.
        assertTrue(ic.getChild("book").canUse(guest));

        // Lifecycle and tick listeners, and the receivers of what clients send.
        for (Event<?> event : List.of(ServerLifecycleEvents.SERVER_STARTED, ServerLifecycleEvents.SERVER_STOPPING,
                ServerLifecycleEvents.SERVER_STOPPED, ServerTickEvents.END_SERVER_TICK))
            assertTrue(event.listenerCount() > 0);
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "tester"));
        // Each payload type must have a server receiver, so every call must return true.
        assertTrue(ServerPlayNetworking.receiveFromClient(player, new Network.Request("page", "", 0)));
        assertTrue(ServerPlayNetworking.receiveFromClient(player, new Network.Controls(0, 0, false, false, false)));
        assertTrue(ServerPlayNetworking.receiveFromClient(player, new LiveNetwork.Input(0)));
    }
}
