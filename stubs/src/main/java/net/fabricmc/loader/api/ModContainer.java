// Stand-in for Fabric Loader, written for this mod's calls; not the real thing.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

public interface ModContainer {
    ModMetadata getMetadata();
    List<Path> getRootPaths();
}
