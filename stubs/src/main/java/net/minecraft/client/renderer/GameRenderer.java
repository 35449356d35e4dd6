// Stand-in for Minecraft's GameRenderer, written for this mod's calls; not the real thing. Nothing is rendered.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    public Camera mainCamera() { return mainCamera; }
}
