// Stand-in for the host's start of the dedicated server; not the real thing.
// Run from the project folder: config in run/config, the world in run/world. Only the main entrypoint runs; each line of
// standard input is a console command (with or without the slash), or a host action such as "!join Alex" and
// "!as Alex /ic book" (see Host.HELP). End of input stops the server.
package standin;

import java.nio.file.Path;

public final class DedicatedServer {
    private DedicatedServer() {}

    public static void main(String[] args) throws Exception {
        net.fabricmc.loader.impl.mixin.MixinLoader.bootstrap(net.fabricmc.api.EnvType.SERVER);   // before any game or mod class loads
        Host host = Host.startDedicated(Path.of(args.length > 0 ? args[0] : System.getProperty("standin.runDir", "run")));
        // Here the end of input stops the server. Minecraft's dedicated server keeps running when
        // its console input ends.
        host.runConsole(System.in);
        System.exit(0);   // the mod's worker threads and HTTP clients are not daemons
    }
}
