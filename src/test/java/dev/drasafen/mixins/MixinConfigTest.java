/*
 * Checks the mixin config resource against the compiled mixin classes. It reads
 * drasafen.mixins.json and fabric.mod.json from the classpath. It compares the union of the common
 * and client names with the top-level class files in the mixin folder. It then checks that each
 * named class carries @Mixin by reading its bytecode with ASM, without loading the class.
 */
package dev.drasafen.mixins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * The mixin config names every class of dev.drasafen.mixin, each on its side, and each is a mixin. (This test
 * lives outside that package: the Mixin library refuses to load any other class from a mixin package.)
 */
class MixinConfigTest {
    private static final String FOLDER = "/dev/drasafen/mixin/";

    @Test
    void configNamesEveryMixinOfThePackageOnItsSide() throws Exception {
        JsonObject config = json("/drasafen.mixins.json");
        assertEquals("dev.drasafen.mixin", config.get("package").getAsString());
        assertTrue(config.get("required").getAsBoolean());
        assertEquals(1, config.getAsJsonObject("injectors").get("defaultRequire").getAsInt());
        // valueOf throws for a level name the Mixin library does not know, which fails the test.
        MixinEnvironment.CompatibilityLevel.valueOf(config.get("compatibilityLevel").getAsString());
        assertTrue(names(json("/fabric.mod.json"), "mixins").contains("drasafen.mixins.json"));

        List<String> common = names(config, "mixins"), client = names(config, "client");
        Set<String> named = new TreeSet<>(common);
        named.addAll(client);
        // A name that appears twice, whether within one list or across both, makes the set smaller
        // than the two lists together.
        assertEquals(common.size() + client.size(), named.size(), "a mixin is named twice");
        // Exact equality: every compiled class is named, and no name lacks a compiled class.
        assertEquals(compiledClasses(), named);
        // Client code only: they reference ClientLevel / the optional MCEF mod.
        assertTrue(client.containsAll(List.of("DiscoveryParticleMemoryMixin", "McefWebSecurityMixin")));
        for (String name : named) assertTrue(carriesMixin(name), name + " carries no @Mixin");
    }

    private static JsonObject json(String resource) throws IOException {
        try (InputStream in = MixinConfigTest.class.getResourceAsStream(resource)) {
            assertNotNull(in, resource);
            // The whole resource is read as UTF-8 and parsed; a top level that is not a JSON
            // object throws.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static List<String> names(JsonObject json, String key) {
        List<String> out = new ArrayList<>();
        // A missing key ends the test with an exception instead of giving an empty list.
        for (JsonElement e : json.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }

    /** The top-level classes compiled from src/main/java/dev/drasafen/mixin. */
    private static Set<String> compiledClasses() throws Exception {
        // Converting to a Path needs the folder to be on the file system, not inside a jar.
        Path folder = Path.of(MixinConfigTest.class.getResource(FOLDER).toURI());
        try (Stream<Path> files = Files.list(folder)) {
            Set<String> out = new TreeSet<>();
            // Names containing $ are nested or anonymous classes and are skipped; for example
            // "FooMixin.class" becomes "FooMixin".
            files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".class") && !f.contains("$"))
                    .forEach(f -> out.add(f.substring(0, f.length() - ".class".length())));
            return out;
        }
    }

    /** Read from the class file: loading a mixin class directly is refused by the library. */
    private static boolean carriesMixin(String name) throws IOException {
        try (InputStream in = MixinConfigTest.class.getResourceAsStream(FOLDER + name + ".class")) {
            assertNotNull(in, name);
            // An array, so the anonymous visitor can set the flag from inside.
            boolean[] found = {false};
            // SKIP_CODE leaves out method bodies, since only class-level annotations are needed.
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    // Compares the annotation's type descriptor; returning null skips the
                    // annotation's values.
                    if (descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) found[0] = true;
                    return null;
                }
            }, ClassReader.SKIP_CODE);
            return found[0];
        }
    }
}
