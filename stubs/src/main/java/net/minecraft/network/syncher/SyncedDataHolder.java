// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
