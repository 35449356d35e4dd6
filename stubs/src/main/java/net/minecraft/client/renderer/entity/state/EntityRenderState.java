// Stand-in for Minecraft's EntityRenderState, written for this mod's calls; not the real thing.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public double x, y, z;
    public int lightCoords = 0xF000F0;
    public Component nameTag;
    public Vec3 nameTagAttachment;
}
