/*
 * Follows a robot creature through one shared game: deployed from its item and owned by the
 * player, mounted through its program's on_interact, steered by control packets or keys, hurt
 * through on_damage and killed through on_death, and picked back up by a sneaking owner. The tests
 * do not clear between them, so each one deploys its robot at its own coordinates and reads state
 * only inside onServer.
 */
package dev.drasafen.game;

import java.io.IOException;
import java.nio.file.Path;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Through the single-player start: creatures deployed from their items, ridden, hurt and killed. */
class EntityJobsTest {
    @TempDir static Path run;
    static Jobs j;

    @BeforeAll static void start() throws IOException { j = new Jobs(run); }
    @AfterAll static void stop() { j.close(); }

    @Test void creatureIsDeployedRiddenHurtAndKilled() throws IOException {
        j.imagine("a small robot entity");
        j.program();
        j.host.run("!gamemode survival");
        // Deploying in survival mode spends the item, which the check below relies on.
        RobotEntity robot = j.deploy(3, 3);
        j.host.run("!gamemode creative");
        assertTrue(j.host.onServer(() -> robot.ownedBy(j.host.player()) && robot.isAlive()));
        assertTrue(j.held().isEmpty(), "the item is spent");
        // Using a scripted device on it is the device's on_use_entity; an empty hand is the creature's on_interact: it mounts.
        j.imagine("a device that beeps");
        j.program();
        j.host.run("!interact #" + robot.getId());
        assertEquals(1, j.ran("on_use_entity"));
        j.select(ItemStack::isEmpty);
        assertTrue(j.job("!interact #" + robot.getId(), "ran on_interact").contains("on_interact"));
        assertSame(robot, j.host.onServer(() -> j.host.player().getVehicle()));
        // The rider's controls steer it (read before the client's next tick sends its own).
        assertTrue(j.host.onServer(() -> {
            // The values go, in order, to forward, strafe, primary, secondary and jump, as the
            // return line reads them.
            ServerPlayNetworking.receiveFromClient(j.host.player(), new Network.Controls(1, -0.5f, true, false, true));
            return robot.inputForward == 1 && robot.inputStrafe == -0.5f && robot.inputPrimary && !robot.inputSecondary && robot.inputJump;
        }));
        j.host.onServer(() -> { j.host.player().stopRiding(); return null; });
        // on_damage lets one point through; on_death runs when it dies.
        float health = j.host.onServer(robot::getHealth);
        j.host.run("!attack #" + robot.getId());
        // Exactly one point is lost, whatever the attack's raw damage, within 0.01.
        assertEquals(health - 1, j.host.onServer(robot::getHealth), 0.01);
        // With health at 1, the next one-point hit is fatal.
        j.host.onServer(() -> { robot.setHealth(1); return null; });
        assertTrue(j.job("!attack #" + robot.getId(), "ran on_death").contains("on_death"));
        assertFalse(j.host.onServer(robot::isAlive));
    }

    @Test void riderSteersWithTheMovementKeys() throws IOException {
        j.imagine("a small robot entity to ride");
        j.program();
        RobotEntity robot = j.deploy(-3, 3);
        j.select(ItemStack::isEmpty);
        j.job("!interact #" + robot.getId(), "ran on_interact");
        var from = j.host.onServer(robot::position);
        // Presses the forward key; the robot must then end up more than half a block from where it
        // started.
        j.host.run("!key w 10");   // key.forward: the client sends forward 1, the program drives it
        assertEquals(1, j.host.onServer(() -> robot.inputForward));
        assertTrue(j.host.onServer(() -> robot.position().distanceTo(from)) > 0.5, "the robot moved");
        j.host.onServer(() -> { j.host.player().stopRiding(); return null; });
    }

    @Test void ownerSneakingWithAnEmptyHandPicksItsCreatureUp() {
        String id = j.imagine("a small robot mob entity its owner picks up").id();
        // Counts main-inventory slots 0 to 35 that hold this discovery id; each stack counts once,
        // whatever its size.
        java.util.function.IntSupplier carried = () -> j.host.onServer(() -> {
            int n = 0; for (int i = 0; i < 36; i++) { var d = Stacks.definition(j.host.player().getInventory().getItem(i)); if (d != null && d.id().equals(id)) n++; } return n; });
        RobotEntity robot = j.deploy(3, -3);
        int before = carried.getAsInt();
        j.select(ItemStack::isEmpty);
        j.host.run("!key key.sneak down");
        j.host.run("!interact #" + robot.getId());
        j.host.run("!key key.sneak up");
        assertFalse(j.host.onServer(robot::isAlive), "picked up");
        // One more stack than before means the creature came back as an item.
        assertEquals(before + 1, carried.getAsInt());
    }

    @Test void aMobTheEngineRejectsOnAnItemIsMadeACreature() {
        // Imagining a robot mob must still give the robot family.
        assertEquals("robot", j.imagine("a robot mob that follows me").family());
    }
}
