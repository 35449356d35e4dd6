// Stand-in for Minecraft's Options, written for this mod's calls; not the real thing.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", 0, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", 1, KeyMapping.Category.GAMEPLAY);
    /** 0 means as large as the window allows. */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);

    public OptionInstance<Integer> guiScale() { return guiScale; }
    private CameraType cameraType = CameraType.FIRST_PERSON;
    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }
}
