/*
 * Turns hooks given by official class and method names into runtime targets and patches them into
 * loaded game classes. checkClientHook validates a hook against the named mappings only. resolve
 * walks the loaded class's hierarchy to build a Resolved with a runtime class, method, descriptor
 * and a unique key. install then retransforms that class with advice bound to the key and
 * registers a dispatcher target. subscribe attaches handlers by the same key, so resolve must run
 * before install and subscribe. The agent instance, the mappings tree and the set of installed
 * keys are shared static state.
 */
package dev.drasafen.patch;

import dev.drasafen.DrasaFen;
import dev.drasafen.runtime.JavaPrograms;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.utility.JavaModule;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.mappingio.MappingReader;
import net.fabricmc.mappingio.tree.MappingTree;
import net.fabricmc.mappingio.tree.MemoryMappingTree;

import org.objectweb.asm.Type;

/**
 * Kernel-side patch management: resolve named hooks against the game's mappings, and patch them in
 * at runtime through a Java agent that retransforms the target class with ByteBuddy advice.
 */
public final class GamePatches {
    /* Agent installation and the mappings index are expensive, so both are created once. */
    private static Instrumentation instrumentation;
    /**
     * Null until the first mappings() call reads the file, and reused for every lookup after that.
     */
    private static MemoryMappingTree mappings;

    /** A requested method to hook, by official names, with optional declared-type parameters. */
    public record Hook(String className, String method, List<String> parameters, String at) {}

    /** A resolved install target: runtime class, method and descriptor, plus a readable signature. */
    public record Resolved(
            Hook hook,
            String key,
            String runtimeClass,
            String runtimeMethod,
            String runtimeDescriptor,
            String signature) {}

    /**
     * Keys of patches already applied. It is a concurrent set because install checks it once
     * before taking the class lock.
     */
    private static final Set<String> INSTALLED = ConcurrentHashMap.newKeySet();

    /** Installs the ByteBuddy agent once and checks that this Java can retransform classes. */
    static synchronized Instrumentation instrumentation() {
        // After the first success, later calls return the cached agent without touching the JVM.
        if (instrumentation != null) {
            return instrumentation;
        }
        try {
            long started = System.nanoTime();
            instrumentation = ByteBuddyAgent.install();
            // Elapsed nanoseconds divided by 1,000,000 give milliseconds; for example, 250,000,000
            // ns logs as 250.
            DrasaFen.LOGGER.info(
                    "Runtime patching ready in {} ms", (System.nanoTime() - started) / 1_000_000);
        } catch (Throwable e) {
            // Any Throwable from attaching is wrapped. The field stays null in that case, so a
            // later call tries to install again.
            throw new IllegalStateException(
                    "Runtime patching is unavailable on this Java: " + e.getMessage(), e);
        }
        if (!instrumentation.isRetransformClassesSupported()) {
            throw new IllegalStateException("This Java cannot retransform classes");
        }
        return instrumentation;
    }

    /* Reads the mappings file once and caches the tree. */
    private static synchronized MemoryMappingTree mappings() throws IOException {
        if (mappings == null) {
            MemoryMappingTree tree = new MemoryMappingTree();
            MappingReader.read(JavaPrograms.mappingsFile(), tree);
            // The field is set only after a complete read, so a failing read leaves it null and
            // the next call reads the file again.
            mappings = tree;
        }
        return mappings;
    }

    /* The agent patches the JVM, which only knows runtime names: hooks speak official ones. */
    private static String runtimeNamespace() {
        // The namespace the game's classes are loaded under at runtime. Its id is used to look up
        // the runtime side of each mapping.
        return FabricLoader.getInstance().getMappingResolver().getCurrentRuntimeNamespace();
    }

    /* Fail at load time, with the game's own method list, never at first event. */
    public static void checkClientHook(Hook hook) {
        // Missing class or method names fail before the mappings are read.
        if (hook == null || hook.className() == null || hook.method() == null) {
            throw new IllegalArgumentException("Each hook needs className and method");
        }
        if (Set.of("<init>", "<clinit>").contains(hook.method())) {
            throw new IllegalArgumentException(
                    "Constructors cannot be hooked; hook a method they call or use on_entity_load");
        }
        // A null at means head. Any value other than head or return is rejected.
        String at = hook.at() == null ? "head" : hook.at();
        if (!Set.of("head", "return").contains(at)) {
            throw new IllegalArgumentException("at must be head or return");
        }
        try {
            MemoryMappingTree tree = mappings();
            int named = tree.getNamespaceId("named");
            // The name is stripped and dots become slashes, since the tree stores names in
            // internal form.
            MappingTree.ClassMapping mapped = tree.getClass(hook.className().strip().replace('.', '/'), named);
            if (mapped == null) {
                throw new IllegalArgumentException("Class " + hook.className()
                        + " does not exist in Minecraft 26.3 (use official names)");
            }
            // Collects the named descriptor of every overload this class declares under the hook's
            // method name.
            List<String> declared = mapped.getMethods().stream()
                    .filter(m -> hook.method().equals(m.getName(named)))
                    .map(m -> m.getDesc(named))
                    .filter(Objects::nonNull)
                    .toList();
            if (declared.isEmpty()) {
                /* Not declared here: reject only when no client class has a method of that name;
                   otherwise the detailed diagnostic is left to resolve. */
                boolean clientInherits = tree.getClasses().stream()
                        .filter(c -> {
                            // The scan covers every class in the tree but counts only those under
                            // net/minecraft/client/.
                            String n = c.getName(named);
                            return n != null && n.startsWith("net/minecraft/client/");
                        })
                        .anyMatch(c -> c.getMethods().stream()
                                .anyMatch(m -> hook.method().equals(m.getName(named))));
                if (!clientInherits) {
                    throw new IllegalArgumentException("No client method named " + hook.method()
                            + " exists; check " + hook.className());
                }
                // An inherited name passes here without an overload check; resolve performs the
                // full check against the loaded class.
                return;
            }
            // Each overload is rendered readably; for example, descriptor "(F)V" for render
            // becomes "render(float) -> void".
            String signatures =
                    String.join(" | ", declared.stream().map(d -> hook.method() + readable(d)).toList());
            /* Declared parameters must prefix one of the descriptors, or reject with the choices. */
            if (hook.parameters() != null
                    && declared.stream().noneMatch(d -> d.startsWith(parameters(hook.parameters())))) {
                // The prefix ends with ')', so parameters ["int"] give "(I)", which matches "(I)V"
                // but not "(IZ)V".
                throw new IllegalArgumentException("Method " + hook.method() + hook.parameters()
                        + " is not declared in " + hook.className()
                        + "; it declares " + signatures
                        + ". Set parameters to match one of them exactly");
            }
            // Without parameters, exactly one declared overload is accepted; two or more force the
            // caller to choose.
            if (hook.parameters() == null && declared.size() > 1) {
                throw new IllegalArgumentException("Method " + hook.className() + "." + hook.method()
                        + " is overloaded; set parameters to one of: " + signatures);
            }
        } catch (IOException e) {
            // A mappings read failure becomes IllegalStateException, which keeps it distinct from
            // the IllegalArgumentException used for bad hooks.
            throw new IllegalStateException("Mappings unavailable: " + e.getMessage(), e);
        }
    }

    /** Named fields and methods of a class as {name, readable signature} pairs, or null when unmapped. */
    public static List<String[]> mappedMembers(String className) {
        /* Unnamed entries and compiler-generated lambdas are not real members. */
        try {
            MemoryMappingTree tree = mappings();
            int named = tree.getNamespaceId("named");
            MappingTree.ClassMapping mapped = tree.getClass(className.strip().replace('.', '/'), named);
            // An unknown class returns null, the same value as a failed read at the end of this
            // method.
            if (mapped == null) {
                return null;
            }
            ArrayList<String[]> rows = new ArrayList<>();
            for (MappingTree.FieldMapping f : mapped.getFields()) {
                String name = f.getName(named);
                String desc = f.getDesc(named);
                if (name == null || desc == null || name.startsWith("field_")) {
                    continue;
                }
                // A field row pairs the name with type and name; for example, descriptor "I" named
                // count gives {"count", "int count"}.
                rows.add(new String[] {name, Type.getType(desc).getClassName() + " " + name});
            }
            for (MappingTree.MethodMapping m : mapped.getMethods()) {
                String name = m.getName(named);
                String desc = m.getDesc(named);
                if (name == null || desc == null || name.startsWith("method_") || name.startsWith("lambda$")) {
                    continue;
                }
                // A method row renders return type, name and arguments; for example, "(IZ)V" named
                // foo gives "void foo(int, boolean)".
                Type t = Type.getMethodType(desc);
                rows.add(new String[] {
                    name,
                    t.getReturnType().getClassName() + " " + name + "("
                            + String.join(", ", Arrays.stream(t.getArgumentTypes())
                                    .map(Type::getClassName)
                                    .toList()) + ")"
                });
            }
            return rows;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Resolve a named (official-names) hook into its runtime install target, searching the
     * superclasses and interfaces so a method name inherited from a parent is recognised.
     */
    public static Resolved resolve(Hook hook) {
        if (hook == null || hook.className() == null || hook.method() == null) {
            throw new IllegalArgumentException("Each hook needs className and method");
        }
        // The stripped class name is what error messages and the returned Hook use.
        String cls = hook.className().strip();
        // The package check comes before any mapping or class-loading work.
        if (!(cls.startsWith("net.minecraft.")
                || cls.startsWith("com.mojang."))) {
            throw new IllegalArgumentException("Hooks may target net.minecraft.* and com.mojang.* "
                    + "classes only, not " + cls);
        }
        /* Constructors are rejected by name. */
        if (Set.of("<init>", "<clinit>").contains(hook.method())) {
            throw new IllegalArgumentException(
                    "Constructors cannot be hooked; hook a method they call or use on_entity_load");
        }
        // at is normalised to head when null, and the returned Hook carries the normalised value.
        String at = hook.at() == null ? "head" : hook.at();
        if (!Set.of("head", "return").contains(at)) {
            throw new IllegalArgumentException("at must be head or return");
        }
        try {
            MemoryMappingTree tree = mappings();
            String rt = runtimeNamespace();
            String named = cls.replace('.', '/');
            MappingTree.ClassMapping mapped = tree.getClass(named, tree.getNamespaceId("named"));
            // Falls back to the official name when the class is unmapped or has no runtime name.
            String runtimeClass = mapped == null ? named : Objects.requireNonNullElse(mapped.getName(rt), named);
            /* initialize=false: hook installation must never run the game's class initializers. */
            Class<?> type;
            try {
                type = Class.forName(
                        runtimeClass.replace('/', '.'), false, GamePatches.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // A missing class is reported as a hook error, not as a loading failure.
                throw new IllegalArgumentException("Class " + cls
                        + " does not exist on this side of the game (client classes are absent"
                        + " on a dedicated server)");
            }
            /* Collect the runtime names of the method across the class, its superclasses and interfaces. */
            HashSet<String> names = new HashSet<>();
            // Breadth-first walk over the superclasses and interfaces. The seen set stops an
            // interface reached by several paths from being visited twice.
            ArrayDeque<Class<?>> supers = new ArrayDeque<>();
            supers.add(type);
            HashSet<Class<?>> seen = new HashSet<>();
            while (!supers.isEmpty()) {
                Class<?> c = supers.poll();
                if (c == null || c == Object.class || !seen.add(c)) {
                    continue;
                }
                // Lookup uses the runtime namespace, because Class.getName gives runtime names.
                MappingTree.ClassMapping cm = tree.getClass(c.getName().replace('.', '/'), tree.getNamespaceId(rt));
                if (cm == null) {
                    // For an unmapped starting class the official name is taken as the runtime
                    // name; unmapped supertypes add nothing.
                    if (c == type) {
                        names.add(hook.method());
                    }
                } else {
                    for (MappingTree.MethodMapping m : cm.getMethods()) {
                        if (hook.method().equals(m.getName("named"))) {
                            // One official name can map to several runtime names across the
                            // hierarchy, and all of them go into the set.
                            names.add(m.getName(rt));
                        }
                    }
                }
                if (c.getSuperclass() != null) {
                    supers.add(c.getSuperclass());
                }
                supers.addAll(Arrays.asList(c.getInterfaces()));
            }
            /* Resolve by parameter types when declared: name alone cannot tell overloads apart. */
            int namedNs = tree.getNamespaceId("named");
            int runtimeNs = tree.getNamespaceId(rt);
            ArrayList<Method> declared = new ArrayList<>();
            // Only methods declared on the class itself are candidates. Names gathered from
            // supertypes match methods this class overrides.
            for (Method m : type.getDeclaredMethods()) {
                if (names.contains(m.getName())) {
                    // The runtime descriptor is mapped back to named types so it can be compared
                    // with the parameter prefix from official names.
                    String namedDesc = tree.mapDesc(Type.getMethodDescriptor(m), runtimeNs, namedNs);
                    if (hook.parameters() == null
                            || namedDesc.startsWith(parameters(hook.parameters()))) {
                        declared.add(m);
                    }
                }
            }
            /* A generic superclass yields a bridge method next to the real one; when a real
               candidate exists it wins. Two real overloads still reject below. */
            if (declared.size() > 1) {
                List<Method> real = declared.stream()
                        .filter(m -> !m.isBridge() && !m.isSynthetic())
                        .toList();
                if (!real.isEmpty()) {
                    declared = new ArrayList<>(real);
                }
            }
            // No candidate left: the message may add a hint naming the superclass whose body the
            // class inherits.
            if (declared.isEmpty()) {
                throw new IllegalArgumentException("Method " + hook.method()
                        + (hook.parameters() == null ? "" : hook.parameters())
                        + " is not declared in " + cls + declaringHint(type, hook.method()));
            }
            // Two real overloads remain, so the choices are listed readably in named types.
            if (declared.size() > 1) {
                throw new IllegalArgumentException("Method " + cls + "." + hook.method()
                        + " is overloaded; set parameters to one of: "
                        + String.join(" | ", declared.stream()
                                .map(m -> readable(tree.mapDesc(Type.getMethodDescriptor(m), runtimeNs, namedNs)))
                                .toList()));
            }
            Method actual = declared.get(0);
            // The array holds the runtime name, the runtime descriptor, and the named descriptor
            // used for the readable signature.
            String[] chosen = {
                actual.getName(),
                Type.getMethodDescriptor(actual),
                tree.mapDesc(Type.getMethodDescriptor(actual), runtimeNs, namedNs)
            };
            /* Advice cannot enter a method without a body, so such hooks are rejected here. */
            if (Modifier.isAbstract(actual.getModifiers()) || Modifier.isNative(actual.getModifiers())) {
                // Rejected before the key is built, so nothing is registered for a body-less
                // method.
                throw new IllegalArgumentException(cls + "." + hook.method()
                        + " has no body here (abstract/native); hook an implementing class");
            }
            /* One patch per runtime method: the key names class, method and descriptor. */
            String key = runtimeClass + "." + chosen[0] + chosen[1];
            // The key uses the slash form of the class name, for example
            // "net/minecraft/Foo.tick()V". The runtime class is returned in dot form for
            // Class.forName.
            return new Resolved(
                    new Hook(cls, hook.method(), hook.parameters(), at),
                    key,
                    runtimeClass.replace('/', '.'),
                    chosen[0],
                    chosen[1],
                    cls + "." + hook.method() + readable(chosen[2]));
        } catch (IOException e) {
            // Here a mappings failure surfaces as IllegalArgumentException and carries only the
            // message.
            throw new IllegalArgumentException("Mappings unavailable: " + e.getMessage());
        }
    }

    /* Names the superclass a non-abstract inherited body comes from, or returns an empty hint. */
    private static String declaringHint(Class<?> type, String method) throws IOException {
        MemoryMappingTree tree = mappings();
        String rt = runtimeNamespace();
        HashSet<String> runtimeNames = new HashSet<>();
        // Gathers runtime names for the official name across the class and its superclasses,
        // excluding interfaces.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            MappingTree.ClassMapping mapped = tree.getClass(c.getName().replace('.', '/'), tree.getNamespaceId(rt));
            if (mapped != null) {
                for (var m : mapped.getMethods()) {
                    if (method.equals(m.getName("named"))) {
                        runtimeNames.add(m.getName(rt));
                    }
                }
            }
        }
        // Starts at the direct superclass. The first concrete declared method with a matching name
        // wins, and descriptors are not compared.
        for (Class<?> c = type.getSuperclass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (runtimeNames.contains(m.getName()) && !Modifier.isAbstract(m.getModifiers())) {
                    return " (its body is inherited from " + namedClass(c)
                            + ": hook that class and check the instance type in your handler)";
                }
            }
        }
        // With no concrete body in any superclass, the error message gets no extra hint.
        return "";
    }

    /* A Java-source parameter list as a JVM-descriptor prefix, to pick the overload the parameters name. */
    private static String parameters(List<String> types) {
        StringBuilder text = new StringBuilder("(");
        for (String t : types) {
            String s = t.strip();
            int dims = 0;
            // Trailing "[]" pairs are counted as dimensions; for example, "int[][]" gives dims 2
            // and then "[[I".
            while (s.endsWith("[]")) {
                dims++;
                s = s.substring(0, s.length() - 2);
            }
            text.append("[".repeat(dims));
            String code =
                    switch (s) {
                        case "boolean" -> "Z";
                        case "byte" -> "B";
                        case "char" -> "C";
                        case "short" -> "S";
                        case "int" -> "I";
                        case "long" -> "J";
                        case "float" -> "F";
                        case "double" -> "D";
                        // Any non-primitive is treated as a qualified class name; for example,
                        // "java.lang.String" gives "Ljava/lang/String;".
                        default -> "L" + s.replace('.', '/') + ";";
                    };
            text.append(code);
        }
        // The closing parenthesis makes the prefix cover the whole parameter list while ignoring
        // the return type.
        return text.append(")").toString();
    }

    /* A method descriptor in readable Java types, not raw JVM descriptors. */
    private static String readable(String desc) {
        // For example, "(I[Ljava/lang/String;)Z" becomes "(int, java.lang.String[]) -> boolean".
        Type t = Type.getMethodType(desc);
        return "(" + String.join(", ", Arrays.stream(t.getArgumentTypes())
                        .map(Type::getClassName)
                        .toList())
                + ") -> " + t.getReturnType().getClassName();
    }

    /** Install one resolved hook. Idempotent per {@link Resolved#key}. */
    public static void install(Resolved r) {
        // Fast path without the lock. The second check under the lock stops two threads from
        // patching the same method.
        if (INSTALLED.contains(r.key())) {
            return;
        }
        synchronized (GamePatches.class) {
            if (INSTALLED.contains(r.key())) {
                return;
            }
            // The agent is installed on the first patch, and this can throw IllegalStateException.
            Instrumentation inst = instrumentation();
            Class<?> type;
            try {
                type = Class.forName(r.runtimeClass(), false, GamePatches.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Class " + r.hook().className()
                        + " is not loaded");
            }
            // A descriptor ending in ")V" selects the void advice; for example, "(F)V" uses Void
            // and "()Z" uses Value.
            boolean isVoid = r.runtimeDescriptor().endsWith(")V");
            /* Errors reported by the agent are collected and surfaced after installation. */
            List<Throwable> errors = new ArrayList<>();
            // PatchKey is bound to this key, so the woven advice passes it to the dispatcher to
            // identify which patch fired.
            Advice advice = Advice.withCustomMapping()
                    .bind(PatchKey.class, r.key())
                    .to(isVoid ? PatchAdvice.Void.class : PatchAdvice.Value.class);
            // The first registration for a key is kept. It holds the descriptor and the class
            // loader of the patched class.
            PatchDispatcher.TARGETS.putIfAbsent(
                    r.key(),
                    new PatchDispatcher.Target(r.key(), r.runtimeDescriptor(), type.getClassLoader()));
            // Retransformation of an already loaded class cannot add or remove members, so class
            // format changes are disabled and only the method bodies are rewritten.
            new AgentBuilder.Default()
                    .disableClassFormatChanges()
                    .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                    .with(AgentBuilder.TypeStrategy.Default.DECORATE)
                    .with(AgentBuilder.InitializationStrategy.NoOp.INSTANCE)
                    .with(AgentBuilder.DescriptionStrategy.Default.HYBRID)
                    .with(new AgentBuilder.Listener.Adapter() {
                        // Called by ByteBuddy for a failed transformation; the errors are checked
                        // once installOn returns.
                        @Override
                        public void onError(
                                String name, ClassLoader loader, JavaModule module,
                                boolean loaded, Throwable throwable) {
                            errors.add(throwable);
                        }
                    })
                    .ignore(ElementMatchers.none())
                    .type(ElementMatchers.is(type))
                    .transform((builder, description, loader, module, domain) ->
                            builder.visit(advice.on(ElementMatchers.named(r.runtimeMethod())
                                    .and(ElementMatchers.hasDescriptor(r.runtimeDescriptor())))))
                    .installOn(inst);
            // Only the first collected error is reported. The key is not marked, so a later call
            // attempts the patch again.
            if (!errors.isEmpty()) {
                throw new IllegalArgumentException("The game rejected the patch of " + r.signature()
                        + ": " + errors.get(0));
            }
            // The key is marked only after a transformation that reported no error.
            INSTALLED.add(r.key());
            DrasaFen.LOGGER.info("Patched {}", r.signature());
        }
    }

    /** Official (named-map) name of a runtime class, or the runtime name when unmapped. */
    public static String namedClass(Class<?> type) {
        try {
            MemoryMappingTree tree = mappings();
            MappingTree.ClassMapping m = tree.getClass(
                    type.getName().replace('.', '/'), tree.getNamespaceId(runtimeNamespace()));
            // The runtime class name is looked up and returned as the official name in dot form.
            return m == null ? type.getName() : m.getName("named").replace('/', '.');
        } catch (Exception e) {
            // Any failure, including a read error, falls back to the runtime name.
            return type.getName();
        }
    }

    /** Runtime field name for an official name, or null when the field is unmapped. */
    public static String runtimeField(Class<?> owner, String named) {
        try {
            MemoryMappingTree tree = mappings();
            MappingTree.ClassMapping m = tree.getClass(
                    owner.getName().replace('.', '/'), tree.getNamespaceId(runtimeNamespace()));
            if (m == null) {
                /* Unmapped class: the official name is used as-is if such a field exists. */
                try {
                    owner.getDeclaredField(named);
                    return named;
                } catch (NoSuchFieldException e) {
                    return null;
                }
            }
            // The first field whose official name matches gives the runtime name; null if none
            // matches.
            for (MappingTree.FieldMapping f : m.getFields()) {
                if (named.equals(f.getName("named"))) {
                    return f.getName(runtimeNamespace());
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Runtime names for every method sharing an official name. */
    public static List<String> runtimeMethods(Class<?> owner, String named) {
        try {
            MemoryMappingTree tree = mappings();
            MappingTree.ClassMapping m = tree.getClass(
                    owner.getName().replace('.', '/'), tree.getNamespaceId(runtimeNamespace()));
            if (m == null) {
                /* Unmapped class: the official name is used as-is. */
                return List.of(named);
            }
            // Can be empty when the class is mapped but has no method with that official name.
            ArrayList<String> out = new ArrayList<>();
            for (MappingTree.MethodMapping method : m.getMethods()) {
                if (named.equals(method.getName("named"))) {
                    out.add(method.getName(runtimeNamespace()));
                }
            }
            return out;
        } catch (IOException e) {
            // A read failure gives an empty list, while an unmapped class gives a list holding
            // only the official name.
            return List.of();
        }
    }

    /** Subscribe a handler to a resolved hook. */
    public static void subscribe(Resolved r, PatchDispatcher.Subscriber subscriber) {
        // Handlers are filed under the resolved key and the normalised at value, which is never
        // null after resolve.
        PatchDispatcher.subscribe(r.key(), r.hook().at(), subscriber);
    }

    /** Remove a handler. */
    public static void unsubscribe(PatchDispatcher.Subscriber subscriber) {
        PatchDispatcher.unsubscribe(subscriber);
    }

    /**
     * Only static members are used, so instances are never created.
     */
    private GamePatches() {}
}
