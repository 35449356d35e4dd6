// Stand-in for Minecraft's ClientInput, written for this mod's calls; not the real thing.
package net.minecraft.client.player;

import net.minecraft.world.phys.Vec2;

public class ClientInput {
    private Vec2 moveVector = Vec2.ZERO;
    /** x: strafe (left positive), y: forward. */
    public Vec2 getMoveVector() { return moveVector; }
    /** Host: set the movement input. */
    public void setMoveVector(Vec2 moveVector) { this.moveVector = moveVector; }
}
