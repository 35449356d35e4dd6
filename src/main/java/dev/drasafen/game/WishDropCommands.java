/*
 * Builds a Brigadier command tree under the literal "wishes" to view and change the wish drop
 * economy settings. Each single-setting command runs through edit, which applies one change to a
 * copy of the current config and hands it to WishDrops.configure. Presets and reset build a fresh
 * preset config but carry over the current regionBlocks. Every handler replies and returns 1 on
 * success; on any exception it returns 0 through failure, which shows the exception message.
 * Access needs gamemaster permission or being the owner of a non-dedicated server.
 */
package dev.drasafen.game;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.drasafen.core.WishDropEconomy;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.players.NameAndId;

/** Administrator-controlled economy settings. */
public final class WishDropCommands {
    /**
     * && binds tighter than ||, so the null checks guard only the owner test. A console source
     * without gamemaster permission fails, because getPlayer() is null.
     */
    public static boolean allowed(CommandSourceStack source) {
        return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
                || source.getServer() != null && !source.getServer().isDedicatedServer()
                        && source.getPlayer() != null && source.getServer().isSingleplayerOwner(
                                new NameAndId(source.getPlayer().getGameProfile()));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // The bare literal behaves like "show".
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("wishes")
                .requires(WishDropCommands::allowed).executes(c -> show(c.getSource()));
        root.then(Commands.literal("show").executes(c -> show(c.getSource())));
        root.then(Commands.literal("help").executes(c -> {
            reply(c.getSource(), "/ic wishes show | preset vanilla/grindy | enabled true/false | multiplier 0..10 | starter true/false | difficulty true/false | scarcity true/false | repeat true/false\n/ic wishes chance <source> [peaceful/easy/normal/hard] <percent>\n/ic wishes tiers <source> <minor%> <great%> <legendary%> (total 100)\n/ic wishes progression earned_step/grace_kills/recovery_seconds <value> | reload | reset");
            return 1;
        }));

        LiteralArgumentBuilder<CommandSourceStack> presets = Commands.literal("preset");
        // Each preset name gets its own literal and captures its own loop value, which
        // Config.preset turns into a config.
        for (String name : List.of("vanilla", "grindy")) presets.then(Commands.literal(name).executes(c -> preset(c.getSource(), name)));
        root.then(presets);

        // The five on/off settings share one shape: a literal followed by a bool argument. The
        // switch maps the literal to its config field.
        for (String name : List.of("enabled", "starter", "difficulty", "scarcity", "repeat")) root.then(
            Commands.literal(name).then(Commands.argument("value", BoolArgumentType.bool()).executes(c -> edit(c.getSource(),
                config -> { boolean value = BoolArgumentType.getBool(c, "value"); switch (name) {
                    case "enabled" -> config.enabled = value;
                    case "starter" -> config.starterWish = value;
                    case "difficulty" -> config.difficultyScaling = value;
                    case "scarcity" -> config.lifetimeScarcity = value;
                    case "repeat" -> config.repeatPenalty = value;
                    default -> { }
                }}, name + " = " + BoolArgumentType.getBool(c, "value")))));
        // Brigadier rejects values outside 0 to 10 before executes runs, so the config never sees
        // them.
        root.then(Commands.literal("multiplier").then(Commands.argument("value", DoubleArgumentType.doubleArg(0, 10)).executes(c ->
            edit(c.getSource(), config -> config.dropMultiplier = DoubleArgumentType.getDouble(c, "value"),
                    "multiplier = " + DoubleArgumentType.getDouble(c, "value")))));

        LiteralArgumentBuilder<CommandSourceStack> chances = Commands.literal("chance");
        LiteralArgumentBuilder<CommandSourceStack> tiers = Commands.literal("tiers");
        String[] difficulties = {"peaceful", "easy", "normal", "hard"};
        // Each source's key serves as the literal under both "chance" and "tiers".
        for (WishDropEconomy.Source source : WishDropEconomy.Source.values()) {
            String name = WishDropEconomy.Config.key(source);
            // With no difficulty literal, -1 is passed as the difficulty, which the reply text
            // describes as all difficulties. The percent is stored as a fraction: 25 becomes 0.25.
            LiteralArgumentBuilder<CommandSourceStack> chance = Commands.literal(name).then(
                Commands.argument("percent", DoubleArgumentType.doubleArg(0, 100)).executes(c ->
                    edit(c.getSource(), config -> config.chance(source, -1,
                            DoubleArgumentType.getDouble(c, "percent") / 100.0),
                            name + " chance = " + DoubleArgumentType.getDouble(c, "percent") + "% on all difficulties")));
            for (int i = 0; i < difficulties.length; i++) {
                // Copies the loop index into an effectively final local for the lambda. Indexes 0
                // to 3 follow peaceful, easy, normal, hard, the same order as the difficulty id
                // that show reads.
                int difficulty = i;
                chance.then(Commands.literal(difficulties[i]).then(
                    Commands.argument("percent", DoubleArgumentType.doubleArg(0, 100)).executes(c ->
                        edit(c.getSource(), config -> config.chance(source, difficulty,
                                DoubleArgumentType.getDouble(c, "percent") / 100.0),
                                name + " " + difficulties[difficulty] + " chance = "
                                        + DoubleArgumentType.getDouble(c, "percent") + "% (enable difficulty scaling to use it)"))));
            }
            chances.then(chance);
            // The three shares are stored under the source key as an array in the order minor,
            // great, legendary, which show prints as t[0], t[1] and t[2].
            tiers.then(Commands.literal(name).then(Commands.argument("minor", DoubleArgumentType.doubleArg(0, 100))
                .then(Commands.argument("great", DoubleArgumentType.doubleArg(0, 100)).then(
                    Commands.argument("legendary", DoubleArgumentType.doubleArg(0, 100)).executes(c -> edit(c.getSource(),
                        config -> config.tierWeights.put(name, new double[]{DoubleArgumentType.getDouble(c, "minor"),
                                DoubleArgumentType.getDouble(c, "great"), DoubleArgumentType.getDouble(c, "legendary")}),
                        name + " tier shares updated"))))));
        }
        root.then(chances).then(tiers);

        // Each progression value has its own argument range, which Brigadier enforces before the
        // edit runs.
        root.then(Commands.literal("progression")
                .then(Commands.literal("earned_step").then(Commands.argument("value", DoubleArgumentType.doubleArg(0.001, 1000)).executes(c ->
                    edit(c.getSource(), config -> config.earnedPerDifficultyStep = DoubleArgumentType.getDouble(c, "value"),
                            "earned step updated"))))
                .then(Commands.literal("grace_kills").then(Commands.argument("value", IntegerArgumentType.integer(1, 10000)).executes(c ->
                    edit(c.getSource(), config -> config.hostileGraceKills = IntegerArgumentType.getInteger(c, "value"),
                            "grace kills updated"))))
                .then(Commands.literal("recovery_seconds").then(Commands.argument("value", IntegerArgumentType.integer(60, 31_622_400)).executes(c ->
                    edit(c.getSource(), config -> config.repeatRecoverySeconds = IntegerArgumentType.getInteger(c, "value"),
                            "repeat recovery updated")))));

        // Reset reuses preset, so regionBlocks is also kept. It picks grindy on a dedicated server
        // and vanilla otherwise.
        root.then(Commands.literal("reset").executes(c -> preset(c.getSource(),
                c.getSource().getServer().isDedicatedServer() ? "grindy" : "vanilla")));
        root.then(Commands.literal("reload").executes(c -> {
            // Any exception from reload goes through failure and returns 0.
            try { WishDrops.reload(c.getSource().getServer());
                reply(c.getSource(), "Wish settings reloaded. Acquisition history is unchanged."); return 1;
            } catch (Exception e) { return failure(c.getSource(), e); }
        }));
        return root;
    }

    private static int preset(CommandSourceStack source, String name) {
        try { WishDropEconomy.Config config = WishDropEconomy.Config.preset(name);
            // The live regionBlocks is read before configure replaces the config, so switching
            // presets does not change it.
            config.regionBlocks = WishDrops.economy(source.getServer()).config().regionBlocks;
            WishDrops.configure(source.getServer(), config, true);
            reply(source, "Wish preset: " + name + ". Saved and active; acquisition history is unchanged."); return 1;
        } catch (Exception e) { return failure(source, e); }
    }

    private static int edit(CommandSourceStack source,
            Consumer<WishDropEconomy.Config> edit, String label) {
        // The change is made to the object that copy() returns, not to the config object the
        // economy currently holds; only then does configure receive it.
        try { WishDropEconomy.Config config = WishDrops.economy(source.getServer()).config().copy();
            edit.accept(config); WishDrops.configure(source.getServer(), config, true);
            reply(source, "Wish " + label + ". Saved and active."); return 1;
        } catch (Exception e) { return failure(source, e); }
    }

    private static int show(CommandSourceStack source) {
        try { WishDropEconomy.Config c = WishDrops.economy(source.getServer()).config();
            // The level's difficulty id selects which base chance each source line shows.
            int difficulty = source.getLevel().getDifficulty().getId();
            reply(source, "Wish drops: " + c.enabled + " | multiplier " + c.dropMultiplier
                    + " | starter Minor " + c.starterWish + " | difficulty scaling "
                    + c.difficultyScaling + " | lifetime scarcity " + c.lifetimeScarcity
                    + " | repeat penalty " + c.repeatPenalty);
            reply(source, "Base chances at current difficulty, before multiplier/scarcity; tier shares = Minor / Great / Legendary:");
            for (WishDropEconomy.Source s : WishDropEconomy.Source.values()) {
                double[] t = c.tiers(s);
                reply(source, String.format(Locale.ROOT,
                        "%s: %.3f%% | %.2f / %.2f / %.2f", WishDropEconomy.Config.key(s),
                        c.base(s, difficulty) * 100, t[0], t[1], t[2]));
            }
            reply(source, "Scarcity step: " + c.earnedPerDifficultyStep + " wishes | hostile grace: "
                    + c.hostileGraceKills + " | repeat recovery: " + c.repeatRecoverySeconds
                    + "s. Config: " + WishDrops.configFile(source.getServer()).getFileName()
                    + ". /ic wishes help"); return 1;
        } catch (Exception e) { return failure(source, e); }
    }

    private static void reply(CommandSourceStack source, String message) {
        // The false argument keeps the reply from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal(message), false);
    }

    private static int failure(CommandSourceStack source, Exception error) {
        // Returning 0 tells Brigadier the command did not succeed.
        source.sendFailure(Component.literal("Wish settings unchanged: " + error.getMessage())); return 0;
    }
    private WishDropCommands() { }
}
