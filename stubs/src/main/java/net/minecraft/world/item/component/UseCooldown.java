// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/** Using the item starts a cooldown of this many seconds, on its own group when one is named. */
public record UseCooldown(float seconds, Optional<Identifier> cooldownGroup) {
    public static final Codec<UseCooldown> CODEC = Codec.of(c -> {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("seconds", c.seconds());
        c.cooldownGroup().ifPresent(g -> tag.putString("cooldown_group", g.toString()));
        return tag;
    }, t -> {
        CompoundTag tag = t.asCompound().orElseThrow();
        // A missing seconds value reads as 0 here, whereas Minecraft's codec requires a positive
        // number.
        return new UseCooldown(tag.getFloatOr("seconds", 0), tag.getString("cooldown_group").map(Identifier::parse));
    });

    public UseCooldown(float seconds) { this(seconds, Optional.empty()); }
}
