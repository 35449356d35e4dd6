// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;
import net.minecraft.util.context.ContextKeySet;

public final class LootContextParamSets {
    /**
     * Keys here are only allowed; Minecraft's sets also require some, such as origin.
     */
    public static final ContextKeySet ENTITY = new ContextKeySet(Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN, LootContextParams.DAMAGE_SOURCE,
            LootContextParams.ATTACKING_ENTITY, LootContextParams.DIRECT_ATTACKING_ENTITY, LootContextParams.LAST_DAMAGE_PLAYER));
    public static final ContextKeySet BLOCK = new ContextKeySet(Set.of(LootContextParams.BLOCK_STATE, LootContextParams.ORIGIN, LootContextParams.TOOL,
            LootContextParams.THIS_ENTITY, LootContextParams.BLOCK_ENTITY));
    public static final ContextKeySet CHEST = new ContextKeySet(Set.of(LootContextParams.ORIGIN, LootContextParams.THIS_ENTITY));

    private LootContextParamSets() {}
}
