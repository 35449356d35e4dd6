/*
 * Ordered integration tests that share one host. Before startup, @BeforeAll writes three rules
 * into rules/. Rule A reacts to many events and cancels an event by returning true. Rule B hooks
 * LivingEntity.heal and cancels every heal. Rule C is written with the last argument false. A
 * .patches-active marker makes the start treat the last session as crashed while patched, so
 * hooked rule B starts switched off. The order matters: test 2 enables B, test 3 pauses A by
 * making it throw, and test 4 relies on that state.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** World rules a player wrote into rules/, their events (a respawn's too), their game-code hooks and how they are paused. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldRuleJobsTest {
    @TempDir static Path run;
    static JobHost h;
    /**
     * Three distinct 64-character ids; /ic mods lists them as #1 Rule a, #2 Rule b and #3 Rule c.
     */
    static final String A = "a".repeat(64), B = "b".repeat(64), C = "c".repeat(64);

    @BeforeAll static void start() throws Exception {
        // on_init subscribes A to minecraft:player so on_entity_tick reaches players. The ticks
        // counter in state makes "ticked" broadcast only once.
        JobHost.rule(run, A, """
                import dev.drasafen.runtime.*;
                public class Rule implements WorldBehavior {
                    public boolean onEvent(WorldContext c) throws Exception {
                        switch (c.event) {
                            case "on_init" -> { c.broadcast("rule init"); c.subscribe("minecraft:player"); }
                            case "on_entity_tick" -> { if (c.state.getIntOr("ticks", 0) == 0) c.broadcast("ticked " + c.entity.getScoreboardName()); c.state.putInt("ticks", 1); }
                            case "on_player_join" -> c.broadcast("welcome " + c.player.getScoreboardName());
                            case "on_block_break" -> { c.broadcast("no breaking"); return true; }
                            case "on_damage" -> { return c.entity instanceof net.minecraft.server.level.ServerPlayer; }
                            case "on_chat" -> {
                                if (c.message.contains("crash")) throw new IllegalStateException("rule crashed");
                                return c.message.contains("forbidden");
                            }
                            default -> { }
                        }
                        return false;
                    }
                }
                """, "[]", true);
        // The hook JSON targets heal(float) at its head. on_patch counts each call in "heals" and
        // cancel(null) skips the body, so no heal takes effect.
        JobHost.rule(run, B, """
                public class Rule implements dev.drasafen.runtime.WorldBehavior {
                    public boolean onEvent(dev.drasafen.runtime.WorldContext c) {
                        if (c.event.equals("on_patch")) { c.state.putInt("heals", c.state.getIntOr("heals", 0) + 1); c.cancel(null); }
                        if (c.event.equals("on_respawn")) c.broadcast("respawned " + c.player.getScoreboardName());
                        return false;
                    }
                }
                """, "[{\"className\":\"net.minecraft.world.entity.LivingEntity\",\"method\":\"heal\",\"parameters\":[\"float\"],\"at\":\"head\"}]", true);
        // Returns true for every event, but written with false it is reported as not authored here
        // and stays off, as test 3 checks.
        JobHost.rule(run, C, "public class Rule implements dev.drasafen.runtime.WorldBehavior { public boolean onEvent(dev.drasafen.runtime.WorldContext c) { return true; } }", "[]", false);
        Files.writeString(run.resolve("world/drasafen/rules/.patches-active"), "patched");   // the last session crashed while patched
        h = new JobHost(run);
        // Waits for A's on_init so the rules are live before any test runs.
        h.await(0, "rule init");
    }
    @AfterAll static void stop() { if (h != null) h.close(); }

    @Test @Order(1) void rulesHearTheWorldAndCancelWhatTheyClaim() {
        // A returns true for a message containing "forbidden", so this one is cancelled and the
        // next passes.
        h.host.run("hello forbidden world");
        h.host.run("hello fine world");
        assertTrue(h.host.messages().stream().noneMatch(m -> m.contains("forbidden world")), "a claimed chat message is cancelled");
        assertTrue(h.host.messages().contains("<Player> hello fine world"));
        // A cancels the break, so the grass at 1 63 1 is still there.
        h.job("!break 1 63 1", "no breaking");
        assertEquals(Blocks.GRASS_BLOCK, h.server(() -> h.player().level().getBlockState(new BlockPos(1, 63, 1)).getBlock()));
        h.job("!join Bob", "welcome Bob");
        // A's on_damage returns true for player targets, so Bob keeps his full 20 health.
        h.host.run("!attack minecraft:player");
        assertEquals(20f, h.server(() -> h.host.server().getPlayerList().getPlayerByName("Bob").getHealth()), "on_damage cancelled the hit");
        // Two ticks let on_entity_tick reach the subscribed player.
        h.host.ticks(2);
        h.await(0, "ticked Player");
    }

    @Test @Order(2) void aHookedRuleIsQuarantinedAfterACrashThenPatchesGameCode() throws Exception {
        assertTrue(h.await(0, "Safe start").contains("Rule b"));
        assertTrue(h.job("/ic mods", "#2").startsWith("#2 [off] Rule b"));
        h.job("/ic modon 2", "enabled");
        // Polls up to 200 times at 0.05 s each, about 10 s, until enabling B writes the patch
        // marker.
        for (int i = 0; i < 200 && !Files.exists(h.world("drasafen/rules/.patches-active")); i++) h.host.sleep(0.05);
        h.host.ticks(1);
        // Health is set to 10 and then healed by 5; with the hook cancelling heal at its head, it
        // stays at 10.
        float health = h.server(() -> { h.player().setHealth(10); h.player().heal(5); return h.player().getHealth(); });
        assertEquals(10f, health, "the rule cancelled LivingEntity.heal at its head");
    }

    @Test @Order(3) void unauthoredAndThrowingRulesArePaused() {
        h.host.run("/ic mods");
        assertTrue(h.host.messages().stream().anyMatch(m -> m.startsWith("#3 [off] Rule c") && m.contains("not authored on this installation")));
        // A message containing "crash" makes A throw, which pauses it and names the fix and retry
        // commands for #1.
        assertEquals("World mod \"Rule a\" paused (IllegalStateException: rule crashed). /ic modfix 1 <change> rewrites it, /ic modon 1 retries.",
                h.job("crash please", "paused"));
        h.host.run("hello forbidden again");
        // A is paused, so a "forbidden" message now goes through.
        assertTrue(h.host.messages().contains("<Player> hello forbidden again"), "the paused rule cancels nothing");
    }

    @Test @Order(4) void aKilledPlayerRespawnsToItsRulesAndItsMail() {
        // Only messages after this index count for the death screen wait.
        int from = h.host.messages().size();
        String id = h.server(() -> { h.player().kill(h.player().level()); return h.player().getStringUUID(); });
        // The wish is granted while the player is dead, so it goes to the mailbox.
        h.job("/ic wishfor Player 1 an iron ingot", "Wishing for Player");
        h.await(from, "Screen You Died!: (Respawn)");
        h.until(() -> h.read("drasafen/mailbox.json").contains(id), "kept while the player is dead");
        // Respawning fires B's on_respawn, and the mail is delivered after it.
        h.job("!press Respawn", "respawned Player");
        h.until(() -> h.player().isAlive() && h.player().getInventory().getNonEquipmentItems().stream().anyMatch(s -> s.is(net.minecraft.world.item.Items.IRON_INGOT)), "delivered after the respawn");
        // The mailbox entry for the player is removed once it is delivered.
        assertFalse(h.read("drasafen/mailbox.json").contains(id));
    }
}
