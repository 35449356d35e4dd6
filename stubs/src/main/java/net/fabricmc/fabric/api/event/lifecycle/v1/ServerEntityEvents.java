// Stand-in for Fabric API, written for this mod's calls; not the real thing.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Fired by the level when an entity is added to it or removed from it. */
public final class ServerEntityEvents {
    private ServerEntityEvents() {}

    public static final Event<Load> ENTITY_LOAD = EventFactory.createArrayBacked(Load.class, ls -> (e, w) -> { for (Load l : ls) l.onLoad(e, w); });
    public static final Event<Unload> ENTITY_UNLOAD = EventFactory.createArrayBacked(Unload.class, ls -> (e, w) -> { for (Unload l : ls) l.onUnload(e, w); });

    @FunctionalInterface public interface Load { void onLoad(Entity entity, ServerLevel world); }
    @FunctionalInterface public interface Unload { void onUnload(Entity entity, ServerLevel world); }
}
