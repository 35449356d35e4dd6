package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.*;

import dev.drasafen.DrasaFen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A world's challenge chosen when it is created, set up when it first starts, and its loops. */
class WorldModeJobsTest {
    static void mode(Path run, String mode) throws Exception {
        Files.createDirectories(run.resolve("world/drasafen"));
        Files.writeString(run.resolve("world/drasafen/solo-mode.json"), "{\"mode\":\"" + mode + "\",\"initialized\":false}");
    }
    static List<Entity> tagged(JobHost h, String tag) {
        return h.server(() -> StreamSupport.stream(h.host.server().overworld().getAllEntities().spliterator(), false)
                .filter(e -> e.isAlive() && e.entityTags().contains(tag)).toList());
    }

    @Test void skyblockChosenOnTheCreateWorldScreenStartsOnAnIslandAndItsWishesBringATide(@TempDir Path run) throws Exception {
        List<WorldDimensions> opened = new ArrayList<>();
        CreateWorldScreen screen = new CreateWorldScreen(null, new LevelStorageSource(run), (access, dimensions) -> opened.add(dimensions));
        screen.init(Minecraft.getInstance(), 400, 240);
        for (AbstractWidget w : List.copyOf(screen.children())) if (w instanceof EditBox name) name.setValue("world");
        button(screen, "Challenge: None").onPress();
        button(screen, "Challenge: Captive").onPress();
        button(screen, "Create New World").onPress();
        assertInstanceOf(FlatLevelSource.class, opened.getFirst().overworld(), "H1: Skyblock replaces the terrain with an empty overworld");
        try (JobHost h = new JobHost(run, "standin.world", "void")) {
            assertEquals("{\"mode\":\"SKYBLOCK\",\"initialized\":true}", h.read("drasafen/solo-mode.json"));
            assertTrue(h.read("drasafen/skyblock.json").contains("\"mode\":\"on\""));
            assertEquals(Blocks.GRASS_BLOCK, h.server(() -> h.host.server().overworld().getBlockState(new BlockPos(0, 64, 0)).getBlock()), "H2 island");
            assertTrue(h.server(() -> h.host.server().overworld().getBlockEntity(new BlockPos(2, 65, 0)) instanceof ChestBlockEntity c && c.getItem(0).is(Items.LAVA_BUCKET)));
            assertEquals(new BlockPos(0, 65, 0), h.server(() -> h.host.server().getRespawnData().pos()));
            for (int i = 1; i <= 4; i++) h.job("/ic wishfor Player 1 an iron ingot", i < 4 ? "Void hunger " + i + "/4" : "When night falls, it will come for your island.");
            h.host.ticks(13_100);
            h.await(0, "The Void Tide rises!");
            assertFalse(tagged(h, "ic_tide").isEmpty(), "H4: the tide's first wave");
        }
    }

    @Test void aSkyblockDataPackInAStandardWorldTurnsTheAutoModeOn(@TempDir Path run) throws Exception {
        Files.createDirectories(run.resolve("world/datapacks/SkyBlock"));
        try (JobHost h = new JobHost(run)) {
            assertTrue(h.job("/ic void", "Whole-wish|Incorrect argument").startsWith("Whole-wish economy"));
        }
    }

    @Test void theSinglePlayerStartCreatesANewWorldWithTheChallengeTypedOnItsCreateWorldScreen(@TempDir Path run) throws Exception {
        Path gameDir = net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir();
        standin.Host host = standin.Host.startOrCreateWorld(run);
        try {
            assertNull(host.player(), "H1: no world before Create New World");
            host.run("!press Challenge: None");
            host.run("!press Create New World");
            assertEquals("Captive · achievements: 0 · border: 5 blocks. Find whole wishes through exploration and combat.", host.awaitMessage("Captive ·", java.time.Duration.ofSeconds(30)));
            assertEquals(5.0, host.onServer(() -> host.server().overworld().getWorldBorder().getSize()), "H3");
            assertEquals("{\"mode\":\"CAPTIVE\",\"initialized\":true}", Files.readString(run.resolve("world/drasafen/solo-mode.json")));
            assertTrue(Files.isRegularFile(run.resolve("world/drasafen/captive.json")), "H2");
        } finally { host.close(); net.fabricmc.loader.api.FabricLoader.getInstance().setGameDir(gameDir); }
    }

    @Test void captiveGrowsItsBorderWithTeamAdvancementsAndBringsOneNightBoss(@TempDir Path run) throws Exception {
        mode(run, "CAPTIVE");
        try (JobHost h = new JobHost(run)) {
            assertEquals("Captive · achievements: 0 · border: 5 blocks. Find whole wishes through exploration and combat.", h.await(0, "Captive ·"));
            assertEquals(5.0, h.server(() -> h.host.server().overworld().getWorldBorder().getSize()));
            h.job("/ic imagine a stone block", "Captive · achievement 1 · border expanded");
            assertEquals(6.0, h.server(() -> h.host.server().overworld().getWorldBorder().getSize()), "H3: +1 per team advancement");
            h.host.ticks(13_100);
            h.host.ticks(40);
            assertEquals(1, tagged(h, "ic_night_boss").size());
        }
        assertTrue(Files.readString(run.resolve("world/drasafen/captive.json")).contains("\"team\":[\"drasafen:builder\"]"), "C10 saved on stopping");
    }

    @Test void nightlyBossComesAtNightAndDropsAWishAsABossKill(@TempDir Path run) throws Exception {
        mode(run, "NIGHTLY_BOSSES");
        try (JobHost h = new JobHost(run)) {
            assertTrue(h.read("drasafen/skyblock.json").contains("\"mode\":\"night\""));
            h.host.ticks(12_900);
            assertTrue(tagged(h, "ic_night_boss").isEmpty(), "no boss by day");
            h.host.ticks(200);
            h.host.ticks(40);
            Entity boss = tagged(h, "ic_night_boss").getFirst();
            assertEquals("Void Sovereign", h.server(() -> boss.getName().getString()));
            h.job("/ic wishes chance boss normal 100", "boss");
            h.host.run("!gamemode survival");
            h.server(() -> boss.hurtServer(h.host.server().overworld(), h.host.server().overworld().damageSources().playerAttack(h.player()), 1.0e6f));
            ItemEntity drop = h.server(() -> StreamSupport.stream(h.host.server().overworld().getAllEntities().spliterator(), false)
                    .filter(e -> e instanceof ItemEntity item && (item.getItem().is(DrasaFen.WISH_CRYSTAL) || item.getItem().is(DrasaFen.WISH_HEART)))
                    .map(ItemEntity.class::cast).findFirst().orElse(null));
            assertNotNull(drop, "H5/C7: the boss encounter drops a great or legendary wish");
            h.host.run("!tp " + drop.blockPosition().getX() + " " + drop.blockPosition().getY() + " " + drop.blockPosition().getZ());
            h.host.ticks(11);
            assertTrue(h.server(() -> h.player().getInventory().getNonEquipmentItems().stream().anyMatch(s -> s.is(drop.getItem().getItem()))), "picked up where it fell");
        }
    }

    private static Button button(CreateWorldScreen screen, String label) {
        for (AbstractWidget widget : screen.children()) if (widget instanceof Button b && b.getMessage().getString().equals(label)) return b;
        return fail("No button " + label);
    }
}
