// Stand-in for Minecraft's HumanoidRenderState, written for this mod's calls; not the real thing.
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends EntityRenderState {}
