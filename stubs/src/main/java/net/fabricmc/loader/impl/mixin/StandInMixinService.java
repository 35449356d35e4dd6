// Stand-in for Fabric Loader's mixin setup, written for this mod's needs; not the real thing.
// The Mixin library's host service: classes and their bytes come from the application class path (the JVM loads
// them; MixinLoader's agent transformer passes each one through Mixin), resources too. Found by the library through
// META-INF/services/org.spongepowered.asm.service.IMixinService.
package net.fabricmc.loader.impl.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public final class StandInMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IClassTracker {
    static volatile Instrumentation instrumentation;   // set by MixinLoader before the library starts
    private static final ClassLoader LOADER = StandInMixinService.class.getClassLoader();
    private IConsumer<MixinEnvironment.Phase> phaseConsumer;

    @Override public String getName() { return "Stand-in Fabric Loader"; }
    @Override public boolean isValid() { return true; }

    // The library hands over its phase switch here; MixinLoader moves to DEFAULT once the configs are added.
    @Override public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> consumer) {
        super.wire(phase, consumer);
        phaseConsumer = consumer;
    }
    void gotoDefaultPhase() {
        if (phaseConsumer == null) throw new IllegalStateException("The Mixin library did not wire its phases to the service");
        phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
    }
    IMixinTransformer createTransformer() { return getInternal(IMixinTransformerFactory.class).createTransformer(); }

    @Override public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_8; }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_25; }

    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }   // no other transformers
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return LOADER.getResourceAsStream(name); }
    @Override protected ILogger createLogger(String name) { return new Slf4jLogger(name); }

    // ---- IClassProvider ----
    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, false, LOADER); }
    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, LOADER); }
    @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, LOADER); }

    // ---- IClassBytecodeProvider: the class file as found on the class path (before any transformation) ----
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }
    /**
     * runTransformers is ignored: the bytes are always the class-path file as is, whereas Fabric's
     * service can return them after its other transformers.
     */
    @Override public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        String path = name.replace('.', '/') + ".class";
        try (InputStream in = LOADER.getResourceAsStream(path)) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, readerFlags);
            return node;
        }
    }

    // ---- IClassTracker ----
    @Override public void registerInvalidClass(String name) {}
    @Override public String getClassRestrictions(String name) { return ""; }
    @Override public boolean isClassLoaded(String name) {
        Instrumentation inst = instrumentation;
        if (inst == null) return false;
        String dotted = name.replace('/', '.');
        for (Class<?> c : inst.getInitiatedClasses(LOADER)) if (c.getName().equals(dotted)) return true;
        return false;
    }

    /** The library's log lines go to SLF4J under "mixin"; debug lines only show with SLF4J debug on. */
    private static final class Slf4jLogger extends LoggerAdapterAbstract {
        private final org.slf4j.Logger log;
        Slf4jLogger(String name) { super(name); log = org.slf4j.LoggerFactory.getLogger(name); }
        @Override public String getType() { return "SLF4J"; }
        @Override public void catching(Level level, Throwable t) { log(level, "Catching " + t, t); }
        @Override public void log(Level level, String message, Object... params) {
            switch (level) {
                case FATAL, ERROR -> log.error(message, params);
                case WARN -> log.warn(message, params);
                case INFO -> log.info(message, params);
                case DEBUG -> log.debug(message, params);
                case TRACE -> log.trace(message, params);
            }
        }
        @Override public void log(Level level, String message, Throwable t) { log(level, message, new Object[] {t}); }
        @Override public <T extends Throwable> T throwing(T t) { log.debug("Throwing", t); return t; }
    }
}
