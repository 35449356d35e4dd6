// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final DamageSource generic = new DamageSource(DamageTypes.GENERIC);
    private final DamageSource genericKill = new DamageSource(DamageTypes.GENERIC_KILL);
    private final DamageSource outOfWorld = new DamageSource(DamageTypes.OUT_OF_WORLD);

    public DamageSource generic() { return generic; }
    public DamageSource genericKill() { return genericKill; }
    public DamageSource outOfWorld() { return outOfWorld; }
    public DamageSource playerAttack(Player player) { return new DamageSource(DamageTypes.PLAYER_ATTACK, player, player); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(DamageTypes.MOB_ATTACK, mob, mob); }
}
