// Stand-in for Fabric API (level render events), written for this mod's calls; not the real thing.
// Nothing renders a level in the stand-in; the host may fire COLLECT_SUBMITS itself.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class LevelRenderEvents {
    private LevelRenderEvents() {}

    public static final Event<CollectSubmits> COLLECT_SUBMITS = EventFactory.createArrayBacked(CollectSubmits.class,
            ls -> context -> { for (CollectSubmits l : ls) l.collectSubmits(context); });

    @FunctionalInterface public interface CollectSubmits { void collectSubmits(LevelRenderContext context); }
}
