// Stand-in for Minecraft's CameraType, written for this mod's calls; not the real thing.
package net.minecraft.client;

/** Where the camera is: in the player's eyes, or behind or in front of the player. */
public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public boolean isFirstPerson() { return this == FIRST_PERSON; }
}
