// Stand-in for Fabric Loader's mixin setup, written for this mod's needs; not the real thing.
// bootstrap() (once per JVM, before any game or mod class loads): installs a Java agent (ByteBuddyAgent), starts the
// Mixin library with StandInMixinService and MixinExtras, adds the mixin configs named under "mixins" in the
// fabric.mod.json files for the environment side (the config's "client"/"server" lists follow that side), moves the
// library to its DEFAULT phase, and adds a ClassFileTransformer that passes every class the application class loader
// defines through Mixin's transformer. A mixin that fails to apply is printed and kept in failures(); the class then
// loads without it (the real game would stop with a crash instead).
package net.fabricmc.loader.impl.mixin;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinLoader {
    /** A class whose mixins failed: the class (internal name) and the library's error. */
    public record Failure(String className, Throwable error) {
        public String reason() {
            StringBuilder out = new StringBuilder();
            for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
                if (!out.isEmpty()) out.append(" <- ");
                out.append(t.getClass().getSimpleName()).append(": ").append(t.getMessage());
            }
            return out.toString();
        }
        @Override public String toString() { return className.replace('/', '.') + ": " + reason(); }
    }

    private static final ClassLoader LOADER = MixinLoader.class.getClassLoader();
    private static final List<Failure> FAILURES = new ArrayList<>();
    private static volatile boolean started;
    private static EnvType side;
    private static List<String> configs = List.of();
    private static IMixinTransformer transformer;

    private MixinLoader() {}

    /** Starts mixins for the environment FabricLoader reports (-Dfabric.env, default CLIENT). Later calls do nothing. */
    public static void bootstrap() { bootstrap(FabricLoader.getInstance().getEnvironmentType()); }

    /** Starts mixins for the given side (sets FabricLoader's environment first). Later calls do nothing. */
    public static synchronized void bootstrap(EnvType env) {
        if (started) {
            if (env != side) System.err.println("[Mixin] Mixins were already applied for the " + side + " side; " + env + " is ignored.");
            return;
        }
        started = true;
        side = env;
        // Fabric Loader's public API has no environment setter: there the side is fixed at launch,
        // while here the first bootstrap call sets it.
        FabricLoader.getInstance().setEnvironmentType(env);
        Instrumentation inst = ByteBuddyAgent.install();
        StandInMixinService.instrumentation = inst;

        // The library finds the service through META-INF/services too, but tries the class path's providers in order and
        // stops at one whose launcher is missing when that comes first: naming ours makes the order irrelevant.
        if (System.getProperty("mixin.service") == null) System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        StandInMixinService service = (StandInMixinService) MixinService.getService();
        transformer = service.createTransformer();
        MixinExtrasBootstrap.init();   // after the transformer exists: it registers its extensions there
        MixinEnvironment.getDefaultEnvironment().setSide(env == EnvType.CLIENT ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        configs = List.copyOf(FabricLoader.getInstance().mixinConfigs(env));
        for (String config : configs) {
            if (LOADER.getResource(config) == null) throw new IllegalStateException("Mixin config " + config + " named in fabric.mod.json is not on the class path");
            Mixins.addConfiguration(config);
        }
        service.gotoDefaultPhase();
        inst.addTransformer(new Transformer(transformer));
    }

    public static boolean isStarted() { return started; }
    /** The side the mixins were applied for, or null before bootstrap. */
    public static synchronized EnvType side() { return side; }
    /** The mixin config names in use. */
    public static synchronized List<String> configs() { return configs; }
    /** Every failure so far (a class whose mixins did not apply). */
    public static synchronized List<Failure> failures() { return List.copyOf(FAILURES); }

    /** Loads every mixin target not loaded yet, so that every mixin is applied now; returns all failures so far. */
    public static List<Failure> audit() {
        bootstrap();
        try {   // the configs are read when the first class passes; make sure that happened
            transformer.couldTransformClass(MixinEnvironment.getCurrentEnvironment(), "java.lang.Object");
        } catch (Throwable e) {
            failed("(mixin configs)", e);
        }
        MixinEnvironment.getCurrentEnvironment().audit();
        return failures();
    }

    private static synchronized void failed(String className, Throwable error) {
        Failure failure = new Failure(className, error);
        FAILURES.add(failure);
        System.err.println("[Mixin] MIXINS FAILED TO APPLY to " + failure + "  (the real game would crash here; the class loads without them)");
    }

    private static final class Transformer implements ClassFileTransformer {
        private final IMixinTransformer mixins;
        Transformer(IMixinTransformer mixins) { this.mixins = mixins; }

        @Override public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
            // Only first definitions by the application class loader; the library and its helpers are never transformed.
            if (loader != LOADER || redefined != null || name == null || skipped(name)) return null;
            try {
                String dotted = name.replace('/', '.');
                byte[] out = mixins.transformClassBytes(dotted, dotted, bytes);
                return out == bytes ? null : out;
            } catch (Throwable e) {
                failed(name, e);
                return null;
            }
        }

        private static boolean skipped(String name) {
            return name.startsWith("org/spongepowered/") || name.startsWith("com/llamalad7/") || name.startsWith("org/objectweb/asm/")
                || name.startsWith("net/bytebuddy/") || name.startsWith("net/fabricmc/loader/impl/mixin/")
                || name.startsWith("org/slf4j/") || name.startsWith("com/google/");
        }
    }
}
