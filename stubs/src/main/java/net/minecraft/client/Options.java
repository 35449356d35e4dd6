// Stand-in for Minecraft's Options, written for this mod's calls; not the real thing.
package net.minecraft.client;

public class Options {
    // default keys are SDL scancodes, as the mod's own key codes are (W A S D, space, left shift, left control)
    public final KeyMapping keyUp = new KeyMapping("key.forward", 26, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 4, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 22, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 7, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 44, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 225, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 224, KeyMapping.Category.MOVEMENT);
    /**
     * Built with no mouse input type, unlike Minecraft, where 0 and 1 here are the left and right
     * mouse buttons.
     */
    public final KeyMapping keyAttack = new KeyMapping("key.attack", 0, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", 1, KeyMapping.Category.GAMEPLAY);
    /** 0 means as large as the window allows. */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);

    public OptionInstance<Integer> guiScale() { return guiScale; }
    private CameraType cameraType = CameraType.FIRST_PERSON;
    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }
}
