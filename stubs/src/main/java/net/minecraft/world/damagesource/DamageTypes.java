// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.damagesource;

/** The kinds of damage the stand-in makes; each is its own DamageType. */
public final class DamageTypes {
    /**
     * These are plain DamageType values here; Minecraft's DamageTypes holds registry keys instead.
     */
    public static final DamageType GENERIC = new DamageType("generic", 0);
    public static final DamageType GENERIC_KILL = new DamageType("genericKill", 0);
    public static final DamageType OUT_OF_WORLD = new DamageType("outOfWorld", 0);
    public static final DamageType PLAYER_ATTACK = new DamageType("player", 0.1f);
    public static final DamageType MOB_ATTACK = new DamageType("mob", 0.1f);

    private DamageTypes() {}
}
