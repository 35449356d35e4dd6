// Stand-in for the host's start of the single-player game (the game client with its integrated server); not the real thing.
// Run from the project folder: config in run/config, the world in run/world (with none yet, the Create World screen
// shows first and "Create New World" starts it). Lines typed on standard input are run
// as the local player (see Host.HELP); everything the player is told prints to standard output. End of input stops.
package standin;

import java.nio.file.Path;

public final class SinglePlayer {
    private SinglePlayer() {}

    public static void main(String[] args) throws Exception {
        net.fabricmc.loader.impl.mixin.MixinLoader.bootstrap(net.fabricmc.api.EnvType.CLIENT);   // before any game or mod class loads
        Host host = Host.startOrCreateWorld(Path.of(args.length > 0 ? args[0] : System.getProperty("standin.runDir", "run")));
        // The session runs as a console loop here rather than in a game window, returning only
        // when input ends.
        host.runConsole(System.in);
        System.exit(0);   // the mod's worker threads and HTTP clients are not daemons
    }
}
