// Stand-in for Minecraft's WalkAnimationState, written for this mod's calls; not the real thing.
// The limb swing of a living entity; nothing moves limbs here unless update() is called.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float position, speed;

    /**
     * partialTick is ignored here, while the game interpolates position and speed between the last
     * two ticks.
     */
    public float position(float partialTick) { return position; }
    public float speed(float partialTick) { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void update(float targetSpeed, float factor, float positionScale) { speed += (targetSpeed - speed) * factor; position += speed * positionScale; }
}
