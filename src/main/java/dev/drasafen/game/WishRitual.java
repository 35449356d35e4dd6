/*
 * Turns a wish item and a wish text into a grant of vanilla item stacks, one new object, or both,
 * and hands it to the player. make, or wishFor without spending an item, validates the request and
 * calls startWish. startWish registers one PendingWish per server and owner, starts a dream trial
 * and asks GameServices for a grant, passing planCheck as the validator. The trial and the
 * generation each report to a WishChallengeGate, and the first action other than NONE becomes the
 * wish's terminal action. settle then refunds or calls fulfil, but only once DreamTrials.finish
 * agrees; the tick handler retries it every 20 ticks. Whatever cannot reach a player right now is
 * kept in a JSON mailbox in the world folder and opened on join or respawn.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.GrantLimits;
import dev.drasafen.core.ModelService;
import dev.drasafen.core.OpenAIProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** A wish: a player spends a wish item and the model decides what to grant. The wisher waits in a
 * dream trial while the grant is generated; object source that would reach the server is refused. */
public final class WishRitual {

    /** A wish tier: its name, model effort and the rules the model follows for it. */
    public record Tier(int level, String name, String effort, float maxDamage, String rules) {}

    /**
     * Indexed by tier level, so slot 0 is null and TIERS[1..3] match the levels; tierFor rejects
     * any level outside 1..TIERS.length-1 before indexing. Each tier's rules text is later
     * extended by tierFor and wrapped by wishRules; maxDamage is 0 for every tier here.
     */
    public static final Tier[] TIERS = {
            null,
            new Tier(1, "Minor Wish", "low", 0f, """
                    MINOR WISH (a Wish Shard). A modest, useful boon. For a broad request such as \
                    weapon, choose a useful unenchanted iron or diamond weapon; never grant the \
                    fully enchanted netherite reward of a Great \
                    Wish. For example a stack of a common block, up to about 16 iron or gold, a few diamonds, a farm animal or two as spawn eggs, saplings and seeds, a good tool, weapon \
                    or armor up to diamond quality, a small structure up to about 9x9 blocks, a \
                    minor ability with a cooldown. If the wish asks for far more, grant a fair \
                    smaller version with a playful twist and hint at it in keeperLine."""),
            new Tier(2, "Great Wish", "medium", 0f, """
                    GREAT WISH (a Wish Crystal). A remarkable gift, clearly beyond a Minor Wish. For a broad request such as \
                    weapon, choose enchanted diamond/netherite gear or an authored weapon with a \
                    strong signature mechanic, not a plain iron/diamond weapon. Several stacks of \
                    resources, a few villagers, enchanted diamond or netherite gear, strong \
                    companions up to about 60 health, mounts and vehicles, buildings up to about \
                    25x25 blocks, strong abilities. Only a truly world-breaking wish gets a \
                    twist."""),
            new Tier(3, "Legendary Wish", "high", 0f, """
                    LEGENDARY WISH = A CREATIVE WISH (a Wish Heart, the rarest thing in the world). \
                    Grant whatever is asked, as fully and literally as possible, the way a god of \
                    this world or a creative-mode player would: any vanilla items in any amount the \
                    engine can hand over (beacons, elytra, spawners, dragon eggs, whole stacks of \
                    anything), enormous structures, boss-class allies, objects that change time, \
                    weather, game rules or the wisher's game mode. No twist."""),
    };

    /**
     * Planning instructions for the model that decides a grant. They describe the same shape of
     * JSON that planCheck validates: items with item and count, the object flag with objectBrief,
     * plus plan, title and keeperLine. The 64-stack limit stated here is the one planCheck
     * enforces through GrantLimits.MAX_STACKS.
     */
    public static final String PLANNER = """
            You grant player wishes in a running Minecraft 26.3 world. A player spent a wish item on \
            the wish below. Decide what to grant; the engine hands it over.
            You may grant:
            - VANILLA ITEMS: any real Minecraft 26.3 item, written like the item argument of the \
            /give command, with data components when useful, e.g. "minecraft:iron_ingot", \
            "minecraft:oak_sapling", "minecraft:villager_spawn_egg", \
            "minecraft:diamond_pickaxe[enchantments={\"minecraft:efficiency\":3}]", \
            "minecraft:potion[potion_contents={potion:\"minecraft:strong_healing\"}]". count is how \
            many; the engine splits stacks.
            - A NEW OBJECT: something vanilla Minecraft does not have (a magic tool, a machine, a \
            creature, a building that appears when used, an ability). Set object=true and describe \
            it in objectBrief for the craftsman who will build it.
            - or BOTH.
            Prefer vanilla items when the wish names things that exist in Minecraft (resources, \
            blocks, tools, armor, food, potions, mobs as spawn eggs). Prefer a new object when the \
            wish asks for something Minecraft does not have.
            How much and how strong is your judgement: the tier text below is your guide, there \
            are no fixed numbers. Be generous within the tier.
            Grants are ordinary things of the world: anyone can hold and use them anywhere; they are not bound to the wisher or to a place.
            The only technical limit: at most 64 stacks of vanilla items in one wish.
            plan: one sentence on what you grant and why it fits the tier. title: the short name \
            players see in chat ("Sixteen Iron Ingots", "Cactus Island"). keeperLine: one sentence \
            you say while granting (warm, a little mysterious; a sly hint if you twisted the wish).
            """;

    /**
     * Authoring limits appended to every wish's object rules by wishRules. The classes it tells
     * the model to avoid also appear in FORBIDDEN, so source that ignores this text is rejected by
     * checkSource rather than silently accepted.
     */
    static final String WISH_CRAFT = """
            WISH CODE LIMITS: wish code cannot use dev.drasafen.runtime.Access, \
            CommandManager, GamePatches, WorldRules or server control; the engine rejects any \
            source that mentions them, so never plan around them. Public APIs cover what wishes need: \
            c.goals()/c.targets() and getNavigation() for mob behaviour, \
            getAttributeInstance(EntityAttributes.MAX_HEALTH).setBaseValue(v) then setHealth(v) for \
            health (attribute maximum 1024), GENERIC_ATTACK_DAMAGE and GENERIC_MOVEMENT_SPEED the same \
            way, setNoGravity(true) plus setVelocity/move for flight, world.spawnEntity for minions \
            and projectiles.
            BOSSES (a wish for a boss, titan, dragon to fight, raid or encounter): make it a placed \
            mob object (family robot) that wakes when placed and fights every nearby player, its \
            owner too. Players here carry wish weapons that deal thousands of damage per hit and \
            armor that makes them invulnerable, so every boss must: set max health to 1024; in \
            on_damage cap each hit with c.amount=Math.min(c.amount,8f) (use a smaller cap for \
            tougher bosses); hit players with world.getDamageSources().outOfWorld() so invulnerable \
            armor does not trivialise it; show a ServerBossBar to players within 48 blocks, updated \
            every tick and removed on death or removal; have at least two phases by health fraction \
            with new attacks; fly with setNoGravity(true) and its own movement when it is a flyer. \
            Keep it on its arena: never let a ground boss walk off an island edge or into lava.
            ARMOR SETS AND PARCELS: the typed base item registry can carry any number of different \
            embedded Discovery definitions. One authoring response is a primary object, NOT a \
            requirement to substitute renamed vanilla gear for the remaining set. A complete custom \
            set may construct stable child Discovery definitions in Java \
            (Discovery.JSON.toJsonTree/fromJson and Stacks.create are public), with distinct hash \
            IDs, correct armor slots, their own traits/art/armorTexture/armorCubes or weapon/tool \
            parts, and an authorized shared or separate ScriptProgram. All children must have two \
            parent ingredients. Keep each serialized Discovery within 32767 characters. A shared \
            program may dispatch by discovery.family()/shape()/tags; a complete \
            chestpiece/helmet/tool must actually receive its own events and authored appearance. A \
            gift box may retain encoded ItemStacks in its persistent scriptState and insert them \
            transactionally on use; keep undelivered pieces in the box when the inventory is full, \
            never drop them into the void. Do not invent a one-piece engine limit, replace authored \
            dragon armor with renamed netherite, or claim box-opening effects are weapon-hit \
            effects. When the request is only one ordinary piece, keep it one piece. Flight is \
            creative-style allowFlying plus sendAbilitiesUpdate, with wearer-safe cleanup on removal \
            and transfer that preserves creative/spectator flight; do not call levitation flight.
            DYNAMIC PLAY: no long cooldowns. A cooldown longer than 5 seconds makes the game feel \
            dead; limit power with charges, ammo, energy, durability or a fuel the player refills \
            by playing (mining, killing mobs, sunlight, feeding it items), and show the charge (item \
            bar, tooltip line or HUD). A Great or Legendary wish should feel like a big reward, \
            never a small consumable.
            MOBS AND COMPANIONS on islands over the void: before moving, check the block below the \
            next step and avoid lava, fire and water unless the mob is meant for them; a ground mob \
            never walks off an edge. If a companion falls below y 0 or into lava, teleport it back \
            to its owner instead of letting it die.
            """;

    /**
     * Builds the full rule text for authoring a wish object: a fixed preamble, then the tier's
     * rules as prepared by tierFor, then WISH_CRAFT.
     */
    public static String wishRules(Tier tier) {
        // Only level 3 skips the clause forbidding changes to game rules, difficulty, time,
        // weather or game modes. This mirrors checkSource, which tests the WORLD_WIDE tokens only
        // when the tier is below 3.
        return "THIS IS A WISH made by a player using a wish item. Build the object described as a " +
                "real working object, with the power its tier below allows; the tier text is your " +
                "guide, judge power yourself. The object is an ordinary object of the world: anyone " +
                "can hold and use it anywhere, do not bind it to its first owner or to a place. Its " +
                "code never runs server commands and never touches operators, bans or the whitelist" +
                (tier.level() >= 3 ? ". " : "; it does not change game rules, difficulty, time, weather " +
                        "or game modes (only a Legendary wish may). ") +
                "keeperLine: one short sentence shown when granting it.\n" + tier.rules() + "\n" +
                WISH_CRAFT;
    }

    /** Source tokens no wish object may contain. */
    static final List<String> FORBIDDEN = List.of(
            "CommandManager", "executeWithPrefix", "getCommandManager", "getCommandSource",
            "addToOperators", "removeFromOperators", "getOpList", "setOperator",
            "Access.", "GamePatches", "WorldRules", "CreativeWorkshop", "WishRitual",
            "WishDrops", "WishDropEconomy", "WISH_SHARD", "WISH_CRYSTAL", "WISH_HEART",
            "drasafen:wish_shard", "drasafen:wish_crystal", "drasafen:wish_heart",
            "getWhitelist", "getUserBanList", "getIpBanList", "server.stop", "getServer().stop",
            ".halt(", "networkHandler.disconnect");
    /** These may come only from a Legendary wish. */
    static final List<String> WORLD_WIDE = List.of(
            "getGameRules", "setDifficulty", "setTimeOfDay", "setWeather", "changeGameMode", "setGameMode");

    /**
     * Appended to a tier's rules by tierFor only when Skyblock.active reports the server as a
     * skyblock world.
     */
    static final String SKYBLOCK = """
            THIS WORLD IS SKYBLOCK: the players survive on small floating islands over the void, \
            and dirt, sand, gravel, water, trees, ores, animals and villagers are scarce and \
            precious. A wish for land, a biome or a place builds it as a floating island or \
            platform next to where the player uses the object, at the player's height, never down \
            at the void, within the tier's size. Wishes for resources are welcome: vanilla \
            resources, or an object that slowly produces a scarce resource (with a cooldown).""";

    /** Rejects object source that reaches the server or, below Legendary, changes world-wide rules. */
    public static void checkSource(String source, int tier) {
        // Null source has nothing to scan and passes. The checks are plain case-sensitive
        // substring matches on the whole source text, comments and string literals included.
        if (source == null) return;
        // FORBIDDEN applies at every tier, Legendary included, and the first match found aborts
        // the check with its token named in the message.
        for (String forbidden : FORBIDDEN) {
            if (source.contains(forbidden))
                throw new IllegalArgumentException("A wish object cannot use " + forbidden
                        + ": it would reach the server itself. Use the object's own events and "
                        + "normal world APIs.");
        }
        // Tier 3 is the only level allowed world-wide calls, so this second scan runs for levels 1
        // and 2.
        if (tier < 3) {
            for (String forbidden : WORLD_WIDE) {
                if (source.contains(forbidden))
                    throw new IllegalArgumentException("Only a Legendary wish may use " + forbidden
                            + ": change the object so it works without it.");
            }
        }
    }

    /** Parses one granted item into a stack of a single; caller sets the count. */
    static ItemStack grantStack(MinecraftServer server, String text) throws Exception {
        // Uses vanilla's /give item-argument parser, so text such as
        // "minecraft:diamond_pickaxe[enchantments={...}]" yields an item plus its data components.
        // Surrounding whitespace is stripped first, and bad syntax or an unknown id throws from
        // parse.
        var result = new net.minecraft.commands.arguments.item.ItemParser(server.registryAccess())
                .parse(new com.mojang.brigadier.StringReader(text.strip()));
        // Always builds a count of 1; callers apply the requested count themselves, through
        // copyWithCount in grantStacks or only for stack accounting in planCheck.
        var stack = new net.minecraft.commands.arguments.item.ItemInput(result.item(), result.components())
                .createItemStack(1);
        // An empty stack (for example air) counts as failure, so callers treat it the same as an
        // unparseable item.
        if (stack.isEmpty()) throw new IllegalArgumentException("empty item");
        return stack;
    }

    /**
     * Returns a validator over the model's JSON plan. Any IllegalArgumentException it throws
     * carries a message written for the model, describing what to change. Every item must parse
     * and pass the wish-currency check when drops are active. The summed stacks must stay within
     * GrantLimits.MAX_STACKS. The plan must grant something, and a requested object needs a
     * non-blank objectBrief.
     */
    static OpenAIProvider.Validator planCheck(MinecraftServer server) {
        return json -> {
            // getAsJsonArray returns null when "items" is absent, so the loop below expects the
            // key to be present, possibly as an empty array.
            var items = json.getAsJsonArray("items");
            int itemStacks = 0;
            for (var element : items) {
                var o = element.getAsJsonObject();
                String item = o.get("item").getAsString();
                // count arrives as a string and is turned into a number by GrantLimits.count
                // before any stack math.
                int count = GrantLimits.count(o.get("count").getAsString());
                ItemStack stack;
                try {
                    // Parse failures are rewrapped so the message names the exact item text that
                    // failed, together with the parser's own message.
                    stack = grantStack(server, item);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Not a Minecraft 26.3 item: " + item
                            + " (" + e.getMessage() + ")");
                }
                // A fresh budget of 512 visited stacks is given to each granted item, and
                // recursion starts at depth 0.
                if (WishDrops.active(server)) checkNoWishCurrency(stack, 0, new int[] { 512 });
                // Stacks are counted against each item's own max stack size. For example, 100
                // ingots at a max of 64 need two stacks, while 3 unstackable swords need three.
                itemStacks = GrantLimits.addStacks(itemStacks, count, stack.getMaxStackSize());
            }
            // Checked after the whole list has been counted, so the error reports the plan's full
            // total rather than the first item that crossed the limit.
            if (itemStacks > GrantLimits.MAX_STACKS) throw new IllegalArgumentException(
                    "This grant is " + itemStacks + " stacks; the engine hands over at most 64 per wish. "
                            + "Grant fewer items, or a new object that produces them.");
            boolean object = json.get("object").getAsBoolean();
            // An empty items array with object=false grants nothing and is refused.
            if (!object && items.isEmpty())
                throw new IllegalArgumentException("Grant vanilla items, a new object, or both.");
            // A JSON null objectBrief and a blank string are both refused when object is true.
            if (object && (json.get("objectBrief").isJsonNull()
                    || json.get("objectBrief").getAsString().isBlank()))
                throw new IllegalArgumentException("object is true: describe it in objectBrief.");
        };
    }

    /** Rejects wish items, also when nested in containers and bundles. */
    private static void checkNoWishCurrency(ItemStack stack, int depth, int[] remaining) {
        // Two separate limits apply. Depth beyond 16 stops deep nesting, and the shared
        // remaining[0] counter, decremented once per visited stack, stops wide trees. For example,
        // with 512 to start, a box holding 600 leaf items fails once the counter drops below zero,
        // even though it is only one level deep.
        if (depth > 16 || --remaining[0] < 0)
            throw new IllegalArgumentException("Wish container nesting is too large");
        // WishItem is the class held for wishes in make, so any shard, crystal or heart found at
        // any depth rejects the whole grant.
        if (stack.getItem() instanceof WishItem)
            throw new IllegalArgumentException("Wish crystals are earned through gameplay and cannot be granted by a wish");
        // Both container contents and bundle contents are searched, each child one level deeper
        // and each child drawing from the same budget array.
        var container = stack.get(net.minecraft.core.component.DataComponents.CONTAINER);
        if (container != null) for (var child : container.nonEmptyItems()) {
            checkNoWishCurrency(child.create(), depth + 1, remaining);
        }
        var bundle = stack.get(net.minecraft.core.component.DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) for (var child : bundle.items())
            checkNoWishCurrency(child.create(), depth + 1, remaining);
    }

    // === RITUAL: pending wishes, cooldowns and the sparkles around a waiting wisher ===

    private static final java.util.Set<java.util.UUID> PENDING = new java.util.HashSet<>();
    /**
     * Time in milliseconds of each owner's last spent wish, used by make for a 20-second cooldown.
     * It is kept in memory only and is never cleared here.
     */
    private static final java.util.Map<java.util.UUID, Long> LAST = new java.util.HashMap<>();
    /**
     * Records the offering taken for a pending wish; entries are removed whenever the wish settles
     * or the server stops.
     */
    private static final java.util.Map<java.util.UUID, ItemStack> PAID = new java.util.HashMap<>();

    /**
     * Wires every event this class needs and must run once at mod start. It loads the mailbox when
     * the server starts, opens mail on join and respawn, cleans up pending wishes when the server
     * stops, and runs the periodic settle retry and sparkle effects on each tick.
     */
    public static void init() {
        // Loading on SERVER_STARTED replaces whatever mailbox was in memory, so each server sees
        // only its own world's mailbox file.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTED
                .register(WishRitual::loadMail);
        // The join callback defers openMail with server.execute, so mail is handed over in a later
        // task on the server thread rather than inside the connection event.
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> openMail(handler.player)));
        // Respawn also opens mail, because deliver and openMail skip dead players; items queued
        // while the player was dead arrive once they are alive again.
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.AFTER_RESPAWN
                .register((old, player, alive) -> player.level().getServer()
                        .execute(() -> openMail(player)));
        // Runs in two passes. The first pass settles every wish that already has a terminal action
        // and stops the rest through the gate with a refund message. The second pass mails
        // whatever is still registered because DreamTrials.finish did not allow it to settle. Both
        // passes copy the values first because settle removes entries from the same map.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (var pending : List.copyOf(runs(server).values()))
                if (pending.terminal != WishChallengeGate.Action.NONE) settle(pending);
                else { pending.error = new IllegalStateException(
                    "Your wish could not finish. Your wish item is returned."); advance(pending, gate(server).stop(pending.token)); }
            // Wishes still present here were never delivered. An earned grant is mailed as item
            // stacks and anything else returns its offering, so nothing is lost across a restart.
            for (var pending : List.copyOf(runs(server).values())) {
                PAID.remove(pending.token.owner());
                if (pending.terminal == WishChallengeGate.Action.GRANT && pending.grant != null)
                    for (ItemStack stack : grantStacks(server, pending.grant))
                        queueMail(server, pending.token.owner(), stack, "earned wish retained at stop");
                else if (pending.paid != null)
                    queueMail(server, pending.token.owner(), pending.paid, "offering retained at stop");
            }
            // Drops the per-server gate and run state after the mail is queued; PENDING is cleared
            // only of this server's owners.
            PENDING.removeAll(runs(server).keySet());
            RUNS.remove(server);
            GATES.remove(server);
        });
        // The tick handler does two jobs on different periods: retrying settle and drawing
        // sparkles.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Every 20 ticks, wishes that already have a terminal action are retried, for cases
            // where DreamTrials.finish refused earlier and settle returned without removing them.
            if (server.getTickCount() % 20 == 0) for (var pending : List.copyOf(runs(server).values()))
                if (pending.terminal != WishChallengeGate.Action.NONE) settle(pending);
            // Sparkles are drawn every 4 ticks and only while some wish is pending.
            if (server.getTickCount() % 4 != 0 || PENDING.isEmpty()) return;
            for (var id : PENDING) {
                var p = server.getPlayerList().getPlayer(id);
                // Players who are offline or inside the dream trial get no sparkles; they appear
                // only around a waiting wisher in the normal world.
                if (p == null || DreamTrials.active(p)) continue;
                // The angle grows by 0.3 radians per tick. The END_ROD particle circles at a
                // radius of 1.2 blocks and bobs 0.6 blocks around chest height. At tick 40, for
                // example, a is 12 and x is offset by cos(12)×1.2.
                double a = server.getTickCount() * 0.3;
                p.level().sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                        p.getX() + Math.cos(a) * 1.2, p.getY() + 1.0 + Math.sin(a * 0.7) * 0.6,
                        p.getZ() + Math.sin(a) * 1.2, 1, 0, 0, 0, 0);
                p.level().sendParticles(net.minecraft.core.particles.ParticleTypes.ENCHANT,
                        p.getX(), p.getY() + 1.6, p.getZ(), 6, 0.4, 0.4, 0.4, 0.6);
            }
        });
        // Drop setup is started from here, so calling init alone also registers WishDrops.
        WishDrops.init();
    }

    /** Spends one wish item from the chosen hand and starts the wish. */
    public static void make(ServerPlayer player, String wish, int handIndex) {
        // Collapses runs of whitespace and trims. For example, "  a   big   tree " becomes "a big
        // tree" (10 characters), and that normalised length is what the 3..300 check sees.
        String text = wish == null ? "" : wish.strip().replaceAll("\\s+", " ");
        // Any index other than 1 falls back to the main hand.
        var hand = handIndex == 1 ? net.minecraft.world.InteractionHand.OFF_HAND
                : net.minecraft.world.InteractionHand.MAIN_HAND;
        var stack = player.getItemInHand(hand);
        // Every refusal before split returns with the held item untouched, so a rejected wish
        // costs nothing.
        if (!(stack.getItem() instanceof WishItem item)) {
            NativeApi.message(player, Component.literal(
                    "Hold a wish shard, crystal or heart to make a wish."), false);
            return;
        }
        if (text.length() < 3 || text.length() > 300) {
            NativeApi.message(player, Component.literal("A wish needs 3 to 300 characters."), false);
            return;
        }
        long now = System.currentTimeMillis();
        // Checked before the cooldown, so a player whose wish is still running gets this message
        // rather than the wait message.
        if (PENDING.contains(player.getUUID())) {
            keeper(player, "Your previous wish is still being created.");
            return;
        }
        // A player with no LAST entry compares against 0 and is never blocked on a first wish.
        if (now - LAST.getOrDefault(player.getUUID(), 0L) < 20_000) {
            keeper(player, "Wait a moment before making another wish.");
            return;
        }
        var server = player.level().getServer();
        var owner = player.getUUID();
        // split(1) removes one item from the held stack and returns it as the offering; it is
        // refunded or mailed if the wish fails.
        var paid = stack.split(1);
        // The cooldown is stamped at the moment of spending, so a failed or refunded wish still
        // starts the 20-second wait.
        LAST.put(owner, now);
        // Title and sound greet the wisher in their own world before the dream begins.
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 60, 20));
        // Fade timings in ticks: 10 in, 60 hold, 20 out.
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                Component.literal("✦").withStyle(ChatFormatting.AQUA)));
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                Component.literal("Creating your wish…").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
        player.level().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.4f);
        // The item's tier field picks the tier, and tierFor adds the server's extra rules before
        // the wish starts.
        startWish(server, owner, player.getName().getString(), text, tierFor(server, item.tier), paid);
    }

    /**
     * Returns a copy of the tier whose rules get server-dependent additions: a ban on creating
     * wish items when WishDrops is active, and the skyblock text when Skyblock is active. The
     * shared TIERS entries are never modified.
     */
    static Tier tierFor(MinecraftServer server, int level) {
        // Checked before indexing, which also keeps the null at index 0 from being returned.
        if (level < 1 || level >= TIERS.length) throw new IllegalArgumentException("Wish tier must be 1..3");
        var tier = TIERS[level];
        String rules = tier.rules();
        if (WishDrops.active(server)) rules += " Never create wish shards, wish crystals, wish hearts, "
                + "or a device that prints them. Those are acquired only through server-controlled exploration and combat.";
        if (Skyblock.active(server)) rules += " " + SKYBLOCK;
        return new Tier(tier.level(), tier.name(), tier.effort(), tier.maxDamage(), rules);
    }

    /** Starts a wish for a named player without spending a wish item. */
    public static int wishFor(CommandSourceStack source, String name, int level, String text) {
        var server = source.getServer();
        var online = server.getPlayerList().getPlayerByName(name);
        // An online player's UUID is preferred. Otherwise the server's name cache is consulted,
        // and a missing cache or an unknown name both give null.
        var owner = online != null ? online.getUUID() : server.services().nameToIdCache() == null ? null
                : server.services().nameToIdCache().get(name).map(net.minecraft.server.players.NameAndId::id).orElse(null);
        if (owner == null) { source.sendFailure(Component.literal("Unknown player " + name)); return 0; }
        // paid is null, so startWish skips the dream trial and nothing is refunded on failure. The
        // wish text is stripped but not whitespace-collapsed, and it has no length check here.
        startWish(server, owner, name, text.strip(), tierFor(server, level), null);
        // TIERS[level] is safe to read here only because tierFor already threw for an out-of-range
        // level on the line before.
        source.sendSuccess(() -> Component.literal(
                "Wishing for " + name + " (" + TIERS[level].name() + "): " + text.strip()), true);
        return 1;
    }

    /**
     * Keyed by server identity, so each server instance gets its own gate; gate creates one
     * lazily.
     */
    private static final java.util.Map<MinecraftServer, WishChallengeGate> GATES =
            new java.util.IdentityHashMap<>();

    private static WishChallengeGate gate(MinecraftServer server) {
        return GATES.computeIfAbsent(server, ignored -> new WishChallengeGate());
    }

    /** One player has at most one pending wish per server. */
    private static final java.util.Map<MinecraftServer, java.util.Map<java.util.UUID, PendingWish>>
            RUNS = new java.util.IdentityHashMap<>();

    /**
     * Mutable state of one wish between start and settle. grant and error come from generation,
     * and terminal holds the gate's chosen action, NONE until one arrives. trialRewarded makes the
     * trial's XP reward happen once.
     */
    private static final class PendingWish {
        final MinecraftServer server; final WishChallengeGate.Token token; final String ownerName;
        final Tier tier; final ItemStack paid; boolean trialRewarded;
        ModelService.WishGrant grant; Throwable error;
        WishChallengeGate.Action terminal = WishChallengeGate.Action.NONE;
        PendingWish(MinecraftServer server, WishChallengeGate.Token token, String ownerName,
                Tier tier, ItemStack paid) {
            this.server = server; this.token = token; this.ownerName = ownerName; this.tier = tier; this.paid = paid;
        }
    }

    /**
     * Insertion-ordered, so the stop handler walks wishes in the order they started.
     */
    private static java.util.Map<java.util.UUID, PendingWish> runs(MinecraftServer server) {
        return RUNS.computeIfAbsent(server, ignored -> new java.util.LinkedHashMap<>());
    }

    /**
     * True only while this exact object is still the owner's registered run. Late callbacks from a
     * wish that has been settled or dropped see false and do nothing.
     */
    private static boolean current(PendingWish pending) {
        var runs = RUNS.get(pending.server);
        return runs != null && runs.get(pending.token.owner()) == pending;
    }

    /** The offering is taken before the model runs; every failure path goes through the gate and
     * refunds it. */
    static void startWish(MinecraftServer server, java.util.UUID owner, String ownerName, String text,
            Tier granted, ItemStack paid) {
        // A second wish for an owner who already has a run is refused. Its offering, if any, is
        // delivered straight back.
        if (runs(server).containsKey(owner)) { if (paid != null) deliver(server, owner, paid, "duplicate wish offering"); return; }
        var pending = new PendingWish(server, gate(server).begin(owner), ownerName, granted, paid);
        // The run is registered before anything can fail, so the catch block below can still reach
        // it through current and advance.
        var token = pending.token; runs(server).put(owner, pending); PENDING.add(owner);
        if (paid != null) PAID.put(owner, paid);
        try {
            var online = server.getPlayerList().getPlayer(owner);
            // Only wishes paid with an item send the player into a dream trial; an offline or
            // disconnected wisher fails at once and is refunded through the catch.
            if (paid != null) {
                if (online == null || online.hasDisconnected())
                    throw new IllegalStateException("The wisher disconnected before entering the dream.");
                // The three callbacks report trial completion (awarding 12 XP once), cancellation
                // (recording an error and stopping through the gate) and leaving the trial, each
                // forwarding the gate's answer to advance.
                DreamTrials.begin(online, token.session(), () -> {
                    if (!pending.trialRewarded) {
                        pending.trialRewarded = true;
                        online.giveExperiencePoints(12);
                        keeper(online, "Trial complete. +12 XP.");
                    }
                    advance(pending, gate(server).trialComplete(token));
                }, () -> {
                    pending.error = new CancellationException("Сон прерван. Твоё подношение возвращено.");
                    advance(pending, gate(server).stop(token));
                }, () -> advance(pending, gate(server).leaveTrial(token)));
            }
            else gate(server).trialComplete(token);
            DrasaFen.LOGGER.info("Wish by {} ({}): {}", ownerName, granted.name(), text);
            GameServices.get(server).wish(text, granted, planCheck(server))
                    .whenComplete((grant, error) -> server.execute(() -> {
                        if (!current(pending)) return;
                        pending.grant = grant;
                        // A null grant without an error is turned into an error, so the failure
                        // branch always has a message to show.
                        pending.error = error != null || grant != null ? error
                                : new IllegalStateException("The wish returned no result.");
                        if (pending.error != null)
                            advance(pending, gate(server).generationFailed(token));
                        else {
                            // The dream is told the result is ready before the gate is told, in
                            // both orders of trial completion and generation.
                            DreamTrials.resultReady(server, owner, token.session());
                            advance(pending, gate(server).generationReady(token));
                        }
                    }));
        } catch (Exception e) { pending.error = e; advance(pending, gate(server).generationFailed(token)); }
    }

    /**
     * The single way a gate action enters a wish: NONE means the gate is still waiting, and
     * actions for a wish that is no longer current are dropped.
     */
    private static void advance(PendingWish pending, WishChallengeGate.Action action) {
        if (!current(pending) || action == WishChallengeGate.Action.NONE) return;
        pending.terminal = action; settle(pending);
    }

    /**
     * Finishes a wish once it has a terminal action. If DreamTrials.finish returns false, nothing
     * is removed and the tick handler retries later. Otherwise the run is cleared, and REFUND
     * returns the offering and explains why, while any other action goes to fulfil.
     */
    private static void settle(PendingWish pending) {
        if (!current(pending) || pending.terminal == WishChallengeGate.Action.NONE) return;
        var server = pending.server; var owner = pending.token.owner();
        if (!DreamTrials.finish(server, owner, pending.token.session())) return;
        runs(server).remove(owner); PENDING.remove(owner); PAID.remove(owner);
        if (pending.terminal == WishChallengeGate.Action.REFUND) {
            if (pending.paid != null) deliver(server, owner, pending.paid, "wish refund");
            Throwable cause = pending.error;
            // Descends through causes while the next one has a message. For example, a wrapper
            // around IllegalArgumentException("Not a Minecraft item: x") shows the inner message.
            // A deeper cause without a message stops the descent above it.
            while (cause != null && cause.getCause() != null && cause.getCause().getMessage() != null)
                cause = cause.getCause();
            String line = cause == null ? "Your wish could not finish. Your wish item is returned."
                    : cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
            // This one failure message is replaced with a fixed line for the player.
            if (line.startsWith("Creation review still found major defects"))
                line = "Не удалось закончить доработку желания. Подношение возвращено, "
                        + "последняя версия сохранена для ремонта.";
            var online = server.getPlayerList().getPlayer(owner);
            if (online != null) keeper(online, line);
            DrasaFen.LOGGER.info("Wish {} refunded: {}", pending.token.session(), line);
            return;
        }
        fulfil(server, owner, pending.ownerName, pending.tier, pending.grant);
    }

    /**
     * Builds all stacks, marks the granted object as discovered for an online wisher, delivers
     * each stack and then plays the effects. An offline owner receives everything by mail, and
     * only the announcement to other players is sent.
     */
    private static void fulfil(MinecraftServer server, java.util.UUID owner, String ownerName,
            Tier granted, ModelService.WishGrant grant) {
        var online = server.getPlayerList().getPlayer(owner);
        // Built before delivery so the log can report how many stacks were granted.
        List<ItemStack> out = grantStacks(server, grant);
        if (grant.object() != null && online != null) ResearchState.get(server)
                .discovered(online, grant.object().discovery(), true);
        for (ItemStack stack : out) deliver(server, owner, stack, "wish " + grant.title());
        DrasaFen.LOGGER.info("Wish granted to {}: {} ({} stacks{}{})", ownerName, grant.title(), out.size(),
                grant.object() == null ? "" : ", object " + grant.object().discovery().readableName(),
                online == null ? ", kept in the mailbox" : "");
        // === DELIVERY: light, title, keeper line ===
        if (online != null) {
            var w = online.level();
            w.sendParticles(net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING,
                    online.getX(), online.getY() + 1, online.getZ(), 60, 0.6, 1.0, 0.6, 0.4);
            w.playSound(null, online.blockPosition(),
                    net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.8f);
            online.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                    Component.literal(grant.title()).withStyle(ChatFormatting.GOLD)));
            online.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                    Component.literal(granted.name()).withStyle(ChatFormatting.GRAY)));
            // A missing or blank keeperLine falls back to a fixed line.
            keeper(online, grant.keeperLine() == null || grant.keeperLine().isBlank()
                    ? "So it is wished, so it shall be." : grant.keeperLine());
            Skyblock.wished(online, granted.level());
            // The tagline comes from the object's effectReasons map and is omitted when there is
            // no object or no map.
            String tagline = grant.object() == null || grant.object().discovery().effectReasons() == null
                    ? null : grant.object().discovery().effectReasons().get("tagline");
            NativeApi.message(online,
                    Component.literal("Granted: ").withStyle(ChatFormatting.GRAY)
                            .append(Component.literal(grant.title()).withStyle(ChatFormatting.GOLD))
                            .append(Component.literal(tagline == null ? "" : " — " + tagline)
                                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)),
                    false);
        }
        // Everyone else online is told, and with an offline owner online is null, so every player
        // receives the announcement.
        for (var p : server.getPlayerList().getPlayers())
            if (p != online) NativeApi.message(p,
                    Component.literal(ownerName + " wished for ").withStyle(ChatFormatting.GRAY)
                            .append(Component.literal(grant.title()).withStyle(ChatFormatting.GOLD)), false);
    }

    /**
     * Turns a grant into deliverable stacks: each item row is parsed, checked and split by max
     * stack size, and the object's stack comes last. A row that throws is logged and skipped
     * alone, so one bad item never cancels the rest of the grant.
     */
    private static List<ItemStack> grantStacks(MinecraftServer server, ModelService.WishGrant grant) {
        List<ItemStack> out = new ArrayList<>();
        int totalStacks = 0;
        // Each row is a pair: row[0] is the item text and row[1] is the count text.
        for (String[] row : grant.items()) try {
            var one = grantStack(server, row[0]); int count = GrantLimits.count(row[1]);
            if (WishDrops.active(server)) checkNoWishCurrency(one, 0, new int[] { 512 });
            // Same stack accounting as the plan check.
            totalStacks = GrantLimits.addStacks(totalStacks, count, one.getMaxStackSize());
            while (count > 0) { var copy = one.copyWithCount(Math.min(count, one.getMaxStackSize()));
                count -= copy.getCount(); out.add(copy); }
        } catch (Exception e) { DrasaFen.LOGGER.warn("Wish item skipped {}: {}", row[0], e.toString()); }
        // The object's item is added even if every vanilla row was skipped.
        if (grant.object() != null) out.add(Stacks.create(grant.object().discovery()));
        return out;
    }

    // === MAILBOX: items kept as SNBT in the world folder until their owner can receive them ===

    private static final java.util.Map<UUID, List<String>> MAIL = new java.util.HashMap<>();

    /**
     * The mailbox lives at drasafen/mailbox.json under the world's root folder, so it belongs to
     * that world.
     */
    private static java.nio.file.Path mailFile(MinecraftServer server) {
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                .resolve("drasafen/mailbox.json");
    }

    /**
     * Hands a stack straight to the owner only when they are online, alive, connected and outside
     * a dream trial; every other case queues it in the mailbox. Null or empty stacks are ignored.
     */
    static void deliver(MinecraftServer server, UUID owner, ItemStack stack, String note) {
        if (stack == null || stack.isEmpty()) return;
        var online = server.getPlayerList().getPlayer(owner);
        if (online != null && online.isAlive() && !online.hasDisconnected() && !DreamTrials.active(online))
            online.getInventory().placeItemBackInInventory(stack,
                    net.minecraft.util.Prediction.SERVER_ONLY);
        else queueMail(server, owner, stack, note);
    }

    /**
     * Stores the stack as its saved-tag text and rewrites the whole file immediately, so queued
     * mail survives a crash.
     */
    private static void queueMail(MinecraftServer server, UUID owner, ItemStack stack, String note) {
        MAIL.computeIfAbsent(owner, ignored -> new ArrayList<>())
                .add(NativeApi.saveStack(stack, server.registryAccess()).toString());
        saveMail(server);
        DrasaFen.LOGGER.info("Kept {} x{} for offline player {} ({})",
                stack.getHoverName().getString(), stack.getCount(), owner, note);
    }

    /**
     * Writes the complete map as one JSON object of UUID to an array of SNBT strings, replacing
     * the file. A write failure is only logged, and the in-memory mailbox stays as it was.
     */
    private static void saveMail(MinecraftServer server) {
        try {
            var json = new com.google.gson.JsonObject();
            MAIL.forEach((id, items) -> {
                var array = new com.google.gson.JsonArray();
                items.forEach(array::add);
                json.add(id.toString(), array);
            });
            var file = mailFile(server);
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.writeString(file, json.toString());
        } catch (Exception e) {
            DrasaFen.LOGGER.warn("Mailbox not saved: {}", e.toString());
        }
    }

    private static void loadMail(MinecraftServer server) {
        // Cleared first, so a missing or unreadable file leaves an empty mailbox; a parse error
        // partway leaves only the entries read before it.
        MAIL.clear();
        try {
            var file = mailFile(server);
            if (!java.nio.file.Files.isRegularFile(file)) return;
            var json = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(file)).getAsJsonObject();
            for (var entry : json.entrySet()) {
                var items = new ArrayList<String>();
                entry.getValue().getAsJsonArray().forEach(value -> items.add(value.getAsString()));
                MAIL.put(UUID.fromString(entry.getKey()), items);
            }
        } catch (Exception e) {
            DrasaFen.LOGGER.warn("Mailbox unreadable: {}", e.toString());
        }
    }

    /**
     * Gives an owner everything waiting for them. The entry is removed before parsing, and the
     * file is rewritten afterwards. An entry that cannot be parsed is logged and not put back, and
     * the count shown counts only stacks actually placed.
     */
    static void openMail(ServerPlayer player) {
        // Uses the same conditions as deliver, so mail is not opened into a dead player or a dream
        // trial; join or respawn will try again later.
        if (!player.isAlive() || player.hasDisconnected() || DreamTrials.active(player)) return;
        var items = MAIL.remove(player.getUUID());
        if (items == null || items.isEmpty()) return;
        var server = player.level().getServer();
        int given = 0;
        for (String snbt : items) try {
            var stack = NativeApi.parseStack(server.registryAccess(),
                    net.minecraft.nbt.TagParser.parseCompoundFully(snbt));
            if (stack.isPresent()) {
                player.getInventory().placeItemBackInInventory(stack.get(),
                        net.minecraft.util.Prediction.SERVER_ONLY);
                given++;
            }
        } catch (Exception e) { DrasaFen.LOGGER.warn("Mailbox item unreadable: {}", e.toString()); }
        saveMail(server);
        keeper(player, "Delivered " + given + " item" + (given == 1 ? "" : "s")
                + " completed while you were away.");
        DrasaFen.LOGGER.info("Mailbox opened by {}: {} items", player.getName().getString(), given);
    }

    /**
     * Every keeper message carries the same purple prefix so players can tell wish messages apart
     * in chat.
     */
    static void keeper(ServerPlayer player, String line) {
        NativeApi.message(player, Component.literal("/imagine · ")
                .withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal(line).withStyle(ChatFormatting.WHITE)), false);
    }

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private WishRitual() {}
}
