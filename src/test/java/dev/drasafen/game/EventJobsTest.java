/*
 * Runs ordered server event checks against one game hosted for its own player: the throttle on
 * book requests, a wish that sends the player into a dream world and back, and a wish for an
 * offline player that waits in the mailbox file until that player joins. The Order annotations
 * matter because the tests build on one another; the second closes the journal opened by the first
 * test's book answers. The counting helpers read recorded payloads and sent packets, so each test
 * compares counts from before and after an action.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.stream.StreamSupport;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Server event jobs (router, dream lifecycle, borders and protection, mailbox) and the dream world. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EventJobsTest {
    @TempDir static Path run;
    static JobHost h;

    /** Its own player: the wish cooldown is kept per player for the JVM's life. */
    @BeforeAll static void start() throws Exception { h = new JobHost(run, "standin.player", "Dreamer"); }
    /**
     * h is null when the constructor threw, so there is nothing to close.
     */
    @AfterAll static void stop() { if (h != null) h.close(); }

    /**
     * Counts every Response of this kind the host has recorded so far, across all tests.
     */
    static long responses(String kind) { return h.host.payloads().stream().filter(p -> p instanceof Network.Response r && r.kind().equals(kind)).count(); }
    /** A request from the client; the book page is answered off the server thread, so this waits a moment. */
    static void request(String kind) { h.server(() -> { ServerPlayNetworking.receiveFromClient(h.player(), new Network.Request(kind, "", 0)); return null; }); h.host.sleep(0.3); }
    /**
     * Counts the border-initialize packets sent on the player's connection; the count rises on a
     * dimension change.
     */
    static long borders() { return h.server(() -> h.player().connection.sentPackets().stream().filter(p -> p instanceof ClientboundInitializeBorderPacket).count()); }

    @Test @Order(1) void routerAnswersBookRequestsAtMostEveryTenthOfASecond() {
        // Both requests are sent in one server task, so they arrive well within 100 ms of each
        // other.
        h.server(() -> { for (int i = 0; i < 2; i++) ServerPlayNetworking.receiveFromClient(h.player(), new Network.Request("book", "", 0)); return null; });
        h.host.sleep(0.3);
        assertEquals(1, responses("book"), "C1: the second request within 100 ms is dropped");
        // request waits 0.3 s, longer than the 100 ms window, so this one is answered.
        request("book");
        assertEquals(2, responses("book"));
    }

    @Test @Order(2) void aWishDreamsTheWisherAwayProtectedUntilTheyWake() {
        // Both counts are taken before the wish, to compare against afterwards.
        long borders = borders(), books = responses("book");
        h.host.run("!close");   // the journal the book answers opened
        h.host.run("!give drasafen:wish_shard");
        h.host.run("!use");
        h.host.run("!type a golden apple");
        h.host.run("!key enter");
        h.await(0, "kind=dream");
        h.host.ticks(1);
        assertTrue(h.server(() -> DreamTrials.active(h.player()) && DreamTrials.isDreamWorld(h.player().level())), "H6 in the dream world");
        assertTrue(borders() > borders, "C3 the dream's border is sent on the dimension change");
        assertTrue(responses("dream") > 0, "C4 the trial's HUD state");
        // Searches the overworld's entities for a mannequin left behind.
        assertTrue(h.server(() -> StreamSupport.stream(h.host.server().overworld().getAllEntities().spliterator(), false).anyMatch(e -> e.getType() == EntityTypes.MANNEQUIN)), "the sleeping body");
        // hurtServer returns false when no damage is applied.
        assertFalse(h.server(() -> h.player().hurtServer(h.player().level(), h.player().level().damageSources().generic(), 5)), "C5 dreamers take no damage");
        request("book");
        assertEquals(books, responses("book"), "C1 requests are ignored while dreaming");
        h.job("/ic wake", "Granted:");
        assertEquals(Level.OVERWORLD, h.server(() -> h.player().level().dimension()));
    }

    @Test @Order(3) void wishesForAnOfflinePlayerWaitInTheMailbox() {
        h.host.run("!join Bob");
        // The mailbox file is searched for this UUID string.
        String bob = h.server(() -> h.host.server().getPlayerList().getPlayerByName("Bob").getStringUUID());
        // Leaving makes the player offline, so the wish has to wait in the mailbox.
        h.host.run("!leave Bob");
        h.job("/ic wishfor Bob 1 an iron ingot", "Wishing for Bob");
        h.until(() -> h.read("drasafen/mailbox.json").contains(bob), "C6 kept for Bob");
        h.host.run("!join Bob");
        // One tick lets the join deliver the mail before the inventory is read.
        h.host.ticks(1);
        ServerPlayer joined = h.server(() -> h.host.server().getPlayerList().getPlayerByName("Bob"));
        assertTrue(h.server(() -> joined.getInventory().getItem(0).is(Items.IRON_INGOT)), "delivered on joining");
        // The entry is gone from the file once delivered.
        assertFalse(h.read("drasafen/mailbox.json").contains(bob));
    }
}
