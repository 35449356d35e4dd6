// Stand-in for Fabric Loader, written for this mod's calls; not the real thing.
package net.fabricmc.loader.api;

public interface ModMetadata {
    String getId();
    String getName();
    String getVersionString();
}
