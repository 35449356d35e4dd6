// Stand-in for Fabric API (HUD element registry), written for this mod's calls; not the real thing.
// Elements are kept in order; the host may run them all (extractAll) with a drawing surface that draws nothing.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();
    private HudElementRegistry() {}

    public static synchronized void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element " + id + " is already registered");
    }
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        List<HudElement> elements;
        synchronized (HudElementRegistry.class) { elements = List.copyOf(ELEMENTS.values()); }
        for (HudElement element : elements) element.extractRenderState(graphics, deltaTracker);
    }
}
