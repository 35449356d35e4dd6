// Stand-in for Fabric Loader, written for this mod's calls; not the real thing.
package net.fabricmc.loader.impl.launch;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class FabricLauncherBase {
    private FabricLauncherBase() {}
    public interface Launcher { List<Path> getClassPath(); }
    /**
     * Always built from java.class.path here; Fabric Loader returns the launcher set at launch.
     */
    private static final Launcher LAUNCHER = () -> {
        List<Path> out = new ArrayList<>();
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) if (!p.isBlank()) out.add(Path.of(p));
        return out;
    };
    public static Launcher getLauncher() { return LAUNCHER; }
}
