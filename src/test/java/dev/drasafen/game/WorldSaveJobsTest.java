/*
 * Two sessions on the same folder. The first places an imagined block, deploys a robot and earns
 * two Captive achievements; the second reads each of them back and checks that nothing counts as a
 * first discovery again. The other test starts and stops a world once and expects an unreadable
 * captive.json to be left byte for byte.
 */
package dev.drasafen.game;

import dev.drasafen.core.Discovery;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A world stopped and started again on the same folder is as it was left: blocks, robots, players' data, saved data. */
class WorldSaveJobsTest {
    @Test void aStoppedWorldStartsAgainAsItWasLeft(@TempDir Path run) throws Exception {
        WorldModeJobsTest.mode(run, "CAPTIVE");
        Discovery block, robot;
        UUID robotId;
        try (Jobs j = new Jobs(run)) {
            block = j.imagine("a stone block");
            j.await(0, "Captive · achievement 1");
            // Uses the held block on the floor at 1 63 1, so it is placed at 1 64 1, where the
            // second session looks.
            j.host.run("!useon 1 63 1");
            robot = j.imagine("a small robot entity");
            // The robot's UUID is kept because the second session finds the entity by it.
            robotId = j.deploy(-1, -1).getUUID();
            assertTrue(j.host.messages().stream().anyMatch(m -> m.contains("[First Discovery]")));
        }
        try (Jobs j = new Jobs(run)) {
            var level = j.server(() -> j.host.server().overworld());
            assertEquals(block.id(), j.server(() -> ((DiscoveryBlock.Data) level.getBlockEntity(new BlockPos(1, 64, 1))).discovery.id()), "the placed block and its data");
            assertEquals(robot.id(), j.server(() -> ((RobotEntity) level.getEntity(robotId)).discovery().id()), "the deployed robot");
            // Two achievements grow the starting 5-block border by one each, giving 7.
            assertTrue(j.job("/ic captive", "Captive ·").startsWith("Captive · achievements: 2 · border: 7"), "the Captive ledger and border");
            assertTrue(j.job("/ic book", "kind=book").contains("\"seen\":2"), "the journal's research");
            j.imagine("a lantern that hums");
            assertFalse(j.host.messages().stream().anyMatch(m -> m.contains("[First Discovery]")), "no first discovery again");
        }
    }

    @Test void aCaptiveFileThatCannotBeReadIsLeftAsItWas(@TempDir Path run) throws Exception {
        Path file = run.resolve("world/drasafen/captive.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"team\": [");
        // Only starts and stops the world, so loading and saving are the only things that touch
        // the file.
        new Jobs(run).close();
        assertEquals("{\"team\": [", Files.readString(file));
    }
}
