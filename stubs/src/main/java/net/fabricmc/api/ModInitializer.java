// Stand-in for Fabric Loader, written for this mod's calls; not the real thing.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
