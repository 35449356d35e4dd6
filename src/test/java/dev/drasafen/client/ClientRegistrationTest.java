/*
 * Starts the host in single-player mode, which runs the client entrypoint, then checks every
 * registry it should have filled: menu screens, key defaults, the response receiver, entity, block
 * and armor renderers, the item special model type, event listeners and the HUD element. Two of
 * the checks are indirect: registering the receiver again returns false, and adding a HUD element
 * under the same id throws, and both show that the original registration is already in place.
 */
package dev.drasafen.client;

import dev.drasafen.DrasaFen;
import dev.drasafen.game.Network;
import dev.drasafen.game.ProcessorScreenHandler;
import dev.drasafen.mixin.SpecialModelTypesAccessor;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.MenuScreens;
import org.junit.jupiter.api.Test;
import standin.Host;

import static org.junit.jupiter.api.Assertions.*;

/** The client entrypoint, run by the host after the main one, registers everything the client side needs. */
class ClientRegistrationTest {
    @Test void clientEntrypointRegistersScreensKeysReceiversRenderersAndHud() {
        Host.initialize(Host.Kind.SINGLEPLAYER);
        assertTrue(MenuScreens.has(ProcessorScreenHandler.TYPE), "processor screen");
        assertTrue(MenuScreens.has(DrasaFen.MENU), "crafter screen");
        // Default keys are compared as raw key codes from the two mappings.
        assertEquals(21, KeyMapping.get("key.drasafen.primary").getDefaultKey());
        assertEquals(10, KeyMapping.get("key.drasafen.secondary").getDefaultKey());
        // A false return means a receiver for that payload id is already registered.
        assertFalse(ClientPlayNetworking.registerGlobalReceiver(Network.Response.ID, (payload, context) -> {}), "the response receiver is there");
        assertNotNull(EntityRendererRegistry.get(DrasaFen.ROBOT), "robot renderer");
        assertNotNull(EntityRendererRegistry.get(DrasaFen.SCRIPT_BODY), "body renderer");
        assertNotNull(BlockEntityRendererRegistry.get(DrasaFen.DISCOVERY_BE), "block renderer");
        // All four armor slots must share the same renderer class.
        for (String armor : new String[] {"armor_head", "armor_chest", "armor_legs", "armor_feet"})
            assertInstanceOf(DiscoveryArmorRenderer.class, ArmorRenderer.get(DrasaFen.ITEMS.get(armor)), armor);
        assertNotNull(SpecialModelTypesAccessor.imagine$getTypes().get(DrasaFen.id("discovery")), "item special model type");
        // The listener counts only show that at least one listener was added to each event.
        assertTrue(LevelRenderEvents.COLLECT_SUBMITS.listenerCount() > 0, "world render hook");
        assertTrue(ItemTooltipCallback.EVENT.listenerCount() > 0 && ClientPlayConnectionEvents.DISCONNECT.listenerCount() > 0, "tooltip and disconnect hooks");
        assertThrows(IllegalArgumentException.class, () -> HudElementRegistry.addLast(DrasaFen.id("hud"), (draw, ticks) -> {}), "the HUD element is there");
    }
}
