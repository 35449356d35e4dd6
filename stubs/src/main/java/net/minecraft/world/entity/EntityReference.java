// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A reference to an entity by UUID, resolved in a level when needed. */
public final class EntityReference<E extends Entity> {
    /**
     * Only the UUID is kept; Minecraft's reference can also hold the entity itself.
     */
    private final UUID uuid;

    private EntityReference(UUID uuid) { this.uuid = uuid; }

    public static <E extends Entity> EntityReference<E> of(E entity) { return new EntityReference<>(entity.getUUID()); }
    public static <E extends Entity> EntityReference<E> of(UUID uuid) { return new EntityReference<>(uuid); }

    public UUID getUUID() { return uuid; }
    public static Player getPlayer(EntityReference<Player> reference, Level level) {
        return reference == null || level == null ? null : level.getPlayerByUUID(reference.uuid);
    }
}
