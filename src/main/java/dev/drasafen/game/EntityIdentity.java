/*
 * Decides whether an entity matches a query that is either an entity type id or, with a leading
 * '#', an entity type tag. The entity's own type is tried first. A RobotEntity then falls back to
 * the type named by its discovery traits' native type, tested the same way. Null, empty,
 * unparseable or over-256-character queries match nothing.
 */
package dev.drasafen.game;

import dev.drasafen.core.Discovery;
import dev.drasafen.core.ItemTraits;
import dev.drasafen.core.MobTraits;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Resolves both vanilla entities and Robot analogies using one query convention. */
public final class EntityIdentity {
    /** Vanilla/tag ids directly; robot ids check their native-type analogy. */
    public static boolean matches(Entity entity, String query) {
        if (entity == null || query == null || query.isEmpty() || query.length() > 256) return false;
        boolean tag = query.charAt(0) == '#';
        Identifier id = Identifier.tryParse(tag ? query.substring(1) : query);
        if (id == null) return false;
        // A tag key is built only for '#' queries; a null key tells matchesType to compare ids
        // instead.
        TagKey<EntityType<?>> typeTag = tag ? TagKey.create(Registries.ENTITY_TYPE, id) : null;
        if (matchesType(entity.getType(), id, typeTag)) return true;
        if (!(entity instanceof RobotEntity robot)) return false;
        Discovery discovery = robot.discovery();
        ItemTraits traits = discovery == null ? null : discovery.traits();
        MobTraits mob = traits == null ? null : traits.mob();
        Identifier analogue = mob == null || mob.nativeType() == null
                ? null : Identifier.tryParse(mob.nativeType());
        // Any missing link in the discovery chain, or an analogue id that is not registered, means
        // no match, so getValue only ever sees a registered key.
        if (analogue == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(analogue)) return false;
        return matchesType(BuiltInRegistries.ENTITY_TYPE.getValue(analogue), id, typeTag);
    }

    private static boolean matchesType(EntityType<?> type, Identifier id,
            TagKey<EntityType<?>> tag) {
        // A plain id must equal the type's registry key exactly, while a tag query tests
        // membership through the built-in holder.
        return tag == null ? id.equals(BuiltInRegistries.ENTITY_TYPE.getKey(type))
                : type.builtInRegistryHolder().is(tag);
    }

    private EntityIdentity() {}
}
