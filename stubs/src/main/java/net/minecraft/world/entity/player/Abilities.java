// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
    private float flyingSpeed = 0.05f, walkingSpeed = 0.1f;

    public float getFlyingSpeed() { return flyingSpeed; }
    public void setFlyingSpeed(float speed) { flyingSpeed = speed; }
    public float getWalkingSpeed() { return walkingSpeed; }
    public void setWalkingSpeed(float speed) { walkingSpeed = speed; }
}
