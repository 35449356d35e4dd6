// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * In the game this extends SpellcasterIllager.
 */
public class Evoker extends Monster {
    public Evoker(EntityType<? extends Evoker> type, Level level) { super(type, level); }
}
