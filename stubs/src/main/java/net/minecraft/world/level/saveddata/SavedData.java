// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.saveddata;

/** Data saved with a level; setDirty marks it to be written. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }
}
