// Stand-in for Minecraft's SoundEvent, written for this mod's calls; not the real thing.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public class SoundEvent {
    private final Identifier location;
    public SoundEvent(Identifier location) { this.location = location; }
    public static SoundEvent createVariableRangeEvent(Identifier location) { return new SoundEvent(location); }
    public Identifier location() { return location; }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
