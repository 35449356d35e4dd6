package dev.drasafen.core;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.drasafen.core.DiscoveryCodecTest.discovery;
import static org.junit.jupiter.api.Assertions.*;

class CatalogTest {
    @TempDir Path root;

    private static List<String> names(Iterable<Discovery> page) {
        List<String> out = new ArrayList<>();
        page.forEach(d -> out.add(d.name()));
        return out;
    }

    private static ScriptProgram lua(String source) {
        return new ScriptProgram(1, source, "", 1, List.of(0.5, 0.5, 0.5));
    }

    @Test
    void putKeepsTheFirstResultAndSurvivesReopening() throws IOException {
        Catalog catalog = new Catalog(root, 4);
        Discovery first = discovery("Frost Blade", "weapon", 1, "cold");
        assertEquals(first, catalog.put(first));
        Discovery rival = new Discovery(1, first.id(), "Other Blade", "tool", List.of(), List.of(), 1, "axe", null, null,
                0, 0, 0, 0, List.of(), null, 9, null, null, null, null, null, null, null);
        assertEquals(first, catalog.put(rival));
        assertNull(catalog.get(Discovery.hash("never made")));
        assertNull(catalog.get("../world-key"));

        // A file that cannot be read, or that holds another id, is left out rather than failing the world.
        Files.writeString(root.resolve("catalog").resolve(Discovery.hash("garbage") + ".json"), "{not json");
        Files.writeString(root.resolve("catalog").resolve(Discovery.hash("moved") + ".json"), DiscoveryCodec.encode(first));
        Catalog reopened = new Catalog(root, 1);
        assertEquals(first, reopened.get(first.id()));
        assertEquals(List.of("Frost Blade"), names(reopened.page("", "", null, 0, 10)));
    }

    @Test
    void keyIsOrderFreeStableAndPerWorld(@TempDir Path otherWorld) throws IOException {
        var stick = new Discovery.Ingredient("minecraft:stick", "stick", "material", List.of(), List.of(), 0, "Stick", null, null);
        var ice = new Discovery.Ingredient("minecraft:ice", "ice", "material", List.of(), List.of(), 0, "Ice", null, null);
        String key = new Catalog(root, 1).key(stick, ice);
        assertTrue(key.matches("[a-f0-9]{64}"));
        assertEquals(key, new Catalog(root, 1).key(ice, stick));
        assertNotEquals(key, new Catalog(otherWorld, 1).key(stick, ice));
    }

    @Test
    void pageFiltersNewestFirstThenSlices() throws IOException {
        Catalog catalog = new Catalog(root, 1); // every page reads evicted entries back from disk
        Discovery blade = discovery("Frost Blade", "weapon", 1, null, "ice");
        Discovery cream = discovery("IceCream", "food", 3, "a cold treat");
        Discovery sword = discovery("Fire Sword", "weapon", 2, null);
        Discovery pick = discovery("Stone Pick", "tool", 4, null);
        for (Discovery d : List.of(blade, cream, sword, pick)) catalog.put(d);

        assertEquals(List.of("Stone Pick", "IceCream", "Fire Sword", "Frost Blade"), names(catalog.page(null, null, null, 0, 10)));
        assertEquals(List.of("IceCream", "Frost Blade"), names(catalog.page("  ICE ", "", null, 0, 10)));
        assertEquals(List.of("IceCream"), names(catalog.page("cold treat", null, null, 0, 10)));
        assertEquals(List.of("Fire Sword", "Frost Blade"), names(catalog.page(null, "weapon", null, 0, 10)));
        assertEquals(List.of("Frost Blade"), names(catalog.page("ice", "weapon", null, 0, 10)));
        assertEquals(List.of("Stone Pick", "Frost Blade"), names(catalog.page("", null, Set.of(blade.id(), pick.id()), 0, 10)));
        assertEquals(List.of(), names(catalog.page(null, null, Set.of(), 0, 10)));
        assertEquals(List.of("IceCream", "Fire Sword"), names(catalog.page(null, null, null, 1, 2)));
        assertEquals(List.of(), names(catalog.page(null, null, null, 4, 10)));
        assertEquals(List.of(), names(catalog.page(null, null, null, 0, 0)));
    }

    @Test
    void replaceMethodsKeepTheIdAndPersist() throws IOException {
        Catalog catalog = new Catalog(root, 4);
        Discovery d = catalog.put(discovery("Frost Blade", "weapon", 1, null).withProgram(lua("return 1")));
        VisualDesign art = new VisualDesign(List.of("#000000", "#ffffff", "#ff0000"), List.of(), List.of(), List.of(), List.of(), List.of());

        d = catalog.replaceArt(d, art);
        assertEquals(2, d.version());
        assertEquals(art, d.art());
        d = catalog.replaceProgram(d, lua("return 2"));
        assertEquals("return 2", d.program().source());

        BlockTraits physics = new BlockTraits("packed snow", "minecraft:snow_block", "minecraft:snow_block", 0.5f, 1f, false, 3);
        d = catalog.replaceBlock(d, physics, null, false);
        assertEquals(physics, d.blockTraits());
        assertEquals("return 2", d.program().source());
        d = catalog.replaceBlock(d, physics, null, true);
        assertNull(d.program());

        EquipmentStats stats = new EquipmentStats("ice axe", 6, 1.2, 300);
        d = catalog.replaceHandling(d, "tool", "axe", "handheld", stats);
        assertEquals(List.of("Frost Blade"), names(catalog.page(null, "tool", null, 0, 10)));
        assertEquals(List.of(), names(catalog.page(null, "weapon", null, 0, 10)));

        JsonObject refined = new JsonObject();
        refined.addProperty("source", "return 3");
        d = catalog.replacePresentation(d, art, lua("return 3"), refined);
        assertEquals(refined.toString(), Files.readString(root.resolve("program-sources").resolve(d.id() + ".json")));

        Discovery last = d;
        assertEquals(Discovery.hash("Frost Blade"), last.id());
        Discovery fresh = new Catalog(root, 1).get(last.id());
        assertEquals(last, fresh);
        assertEquals(List.of("tool", "axe", "handheld", stats, "return 3", physics),
                List.of(fresh.family(), fresh.shape(), fresh.model(), fresh.stats(), fresh.program().source(), fresh.blockTraits()));

        Discovery stranger = discovery("Not Here", "tool", 1, null);
        assertThrows(IOException.class, () -> catalog.replaceProgram(stranger, lua("return 4")));
        assertNull(catalog.get(stranger.id()));
    }

    @Test
    void oversizedDiscoveryIsRefusedAndNotStored() throws IOException {
        Catalog catalog = new Catalog(root, 1);
        Discovery huge = discovery("Endless", "material", 1, "z".repeat(300_000));
        assertThrows(IllegalArgumentException.class, () -> Catalog.validateSize(huge));
        assertThrows(IllegalArgumentException.class, () -> catalog.put(huge));
        try (Stream<Path> files = Files.list(root.resolve("catalog"))) { assertEquals(0, files.count()); }
        Catalog.validateSize(discovery("Modest", "material", 1, "z".repeat(1000)));
    }

    @Test
    void atomicWriteReplacesWholeFilesOwnerOnly() throws IOException {
        Path file = root.resolve("a/b/key.txt");
        Catalog.atomicWrite(file, "first");
        Catalog.atomicWrite(file, "second ✓");
        assertEquals("second ✓", Files.readString(file));
        try (Stream<Path> files = Files.list(file.getParent())) { assertEquals(List.of(file), files.toList()); }
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix"))
            assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(file));
    }
}
