// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    /**
     * A new object each call, unlike Minecraft's shared empty context.
     */
    static CollisionContext empty() { return new CollisionContext() {}; }
}
