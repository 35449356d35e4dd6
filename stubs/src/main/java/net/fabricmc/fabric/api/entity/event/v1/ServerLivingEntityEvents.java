// Stand-in for Fabric API, written for this mod's calls; not the real thing.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Fired by LivingEntity when it is hurt or dies: any listener returning false cancels damage / death. */
public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {}

    public static final Event<AllowDamage> ALLOW_DAMAGE = EventFactory.createArrayBacked(AllowDamage.class,
        ls -> (e, s, a) -> { for (AllowDamage l : ls) if (!l.allowDamage(e, s, a)) return false; return true; });
    public static final Event<AllowDeath> ALLOW_DEATH = EventFactory.createArrayBacked(AllowDeath.class,
        ls -> (e, s, a) -> { for (AllowDeath l : ls) if (!l.allowDeath(e, s, a)) return false; return true; });
    public static final Event<AfterDeath> AFTER_DEATH = EventFactory.createArrayBacked(AfterDeath.class,
        ls -> (e, s) -> { for (AfterDeath l : ls) l.afterDeath(e, s); });

    @FunctionalInterface public interface AllowDamage { boolean allowDamage(LivingEntity entity, DamageSource source, float amount); }
    @FunctionalInterface public interface AllowDeath { boolean allowDeath(LivingEntity entity, DamageSource source, float amount); }
    @FunctionalInterface public interface AfterDeath { void afterDeath(LivingEntity entity, DamageSource source); }
}
