package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.drasafen.runtime.Panel;

import java.util.Map;

/**
 * The engine's capability map: what generated code can use and the actual numeric limits the
 * host enforces, plus the optional integrations and who authenticates them. It is returned by the
 * inspect_capabilities tool and the MCP harness, and summarised in the authoring instructions.
 * It describes the engine only; it is no evidence that a creation works or that a service is
 * reachable. Each number restates a check made elsewhere in the host (named in the comments), so
 * the two must change together.
 */
public final class CreationCapabilities {
    /** A fresh object on every call, so callers may add to or edit their copy. */
    public static JsonObject manifest() {
        JsonObject out = new JsonObject();
        out.addProperty("engine", "Minecraft 26.3, Fabric, official Mojang names; Java 25 runtime compiler");
        out.addProperty("note", "Engine description only; not gameplay or service-connectivity evidence.");

        JsonObject sources = new JsonObject();
        // CreationLimits.checkSource and sourceSchema.
        sources.addProperty("sourceMaxCharacters", CreationLimits.SOURCE_LIMIT);
        sources.addProperty("clientSourceMaxCharacters", CreationLimits.SOURCE_LIMIT);
        sources.add("classes", strings("Behavior implements dev.drasafen.runtime.DiscoveryBehavior (server)",
                "Visual implements dev.drasafen.runtime.VisualBehavior (client, optional)",
                "Rule implements dev.drasafen.runtime.WorldBehavior (world mods)"));
        sources.addProperty("packageDeclaration", false);
        out.add("sources", sources);

        JsonObject program = new JsonObject();
        // ScriptProgram.checked and schema.
        program.addProperty("apiVersion", 2);
        program.addProperty("instructionsMaxCharacters", 420);
        program.addProperty("scaleMin", ScriptProgram.MIN_SCALE);
        program.addProperty("scaleMax", ScriptProgram.MAX_SCALE);
        program.addProperty("seat", "three values, each 0..1");
        out.add("program", program);

        JsonObject budget = new JsonObject();
        // RuntimeBudget.begin(): cooperative budget per callback; WorldRules: hooks and entity ticks.
        budget.addProperty("callbackMillis", 20);
        budget.addProperty("callbackSteps", 100_000);
        budget.addProperty("hookAndEntityTickMillis", 3);
        budget.addProperty("hookAndEntityTickSteps", 30_000);
        budget.addProperty("interruptsNativeCalls", false);
        out.add("budget", budget);

        JsonObject storage = new JsonObject();
        // DiscoveryCodec.encode / decode.
        storage.addProperty("discoveryMaxUncompressedBytes", 256 * 1024);
        storage.addProperty("discoveryMaxStoredBytes", 32_767);
        storage.addProperty("state", "CompoundTag c.state, saved with the item, block, mob or world");
        out.add("storage", storage);

        JsonObject panels = new JsonObject();
        // runtime.Panel.
        panels.addProperty("widthMin", 120);
        panels.addProperty("widthMax", 480);
        panels.addProperty("heightMin", 100);
        panels.addProperty("heightMax", 360);
        panels.addProperty("titleMaxCharacters", 80);
        panels.addProperty("maxWidgets", Panel.MAX_WIDGETS);
        panels.addProperty("refreshTicks", 5);
        out.add("panels", panels);

        JsonObject visuals = new JsonObject();
        // LiveNetwork.visual and WorldRules.visual.
        visuals.addProperty("channelMaxCharacters", 48);
        visuals.addProperty("payloadMaxSnbtCharacters", 4096);
        visuals.addProperty("lifetimeTicksMin", 1);
        visuals.addProperty("lifetimeTicksMax", 1200);
        visuals.addProperty("objectRadiusMax", 96);
        visuals.addProperty("worldModRadiusMax", 256);
        visuals.addProperty("clientActionMaxCharacters", 4096);
        out.add("visualMessages", visuals);

        JsonObject sounds = new JsonObject();
        // AudioProbe.define.
        sounds.addProperty("namePattern", "[a-z0-9_.-]{1,32}");
        sounds.addProperty("sampleRateMin", 8000);
        sounds.addProperty("sampleRateMax", 48000);
        sounds.addProperty("clipMaxSeconds", 6);
        sounds.addProperty("clipsPerModule", 24);
        sounds.addProperty("duplicateDefinition", "first definition wins");
        out.add("customSounds", sounds);

        JsonObject bodies = new JsonObject();
        // ScriptBodyEntity.tick.
        bodies.addProperty("lifetimeTicks", 600);
        bodies.addProperty("ownerMaxDistanceBlocks", 64);
        bodies.addProperty("requiresOnlineOwner", true);
        out.add("bodies", bodies);

        JsonObject worldMods = new JsonObject();
        // WorldRuleContract.schema.
        worldMods.addProperty("maxHooks", 12);
        worldMods.addProperty("maxHookParameters", 12);
        worldMods.add("hookPositions", strings("head", "return"));
        worldMods.addProperty("hooksConstructorsOrAbstract", false);
        out.add("worldMods", worldMods);

        JsonObject input = new JsonObject();
        // VisualContext input bits.
        String[] bits = {"ATTACK", "USE", "PRIMARY", "SECONDARY", "JUMP", "SNEAK", "SPRINT"};
        for (int i = 0; i < bits.length; i++) input.addProperty(bits[i], 1 << i);
        out.add("inputBits", input);

        JsonObject integrations = new JsonObject();
        JsonObject characters = new JsonObject();
        // NpcBrain.ask.
        characters.addProperty("call", "c.ask(persona, message, tag) -> event on_answer");
        characters.addProperty("personaMaxCharacters", 6000);
        characters.addProperty("messageMaxCharacters", 3000);
        characters.addProperty("repliesPerMinuteShared", 40);
        characters.addProperty("pendingPerHost", 1);
        characters.addProperty("authentication", "uses the AI provider and key configured by the world's owner;"
                + " generated code never receives the key");
        characters.addProperty("available", "only while that provider is configured and reachable; ask returns false or"
                + " on_answer reports an error otherwise");
        integrations.add("characterReplies", characters);
        JsonObject browser = new JsonObject();
        // EmbeddedBrowserScreen and Panel.validHttps.
        browser.addProperty("call", "Panel.browser(...) or c.openBrowser(title, httpsUrl)");
        browser.addProperty("requires", "the optional MCEF Chromium mod installed and initialized on the viewing client");
        browser.addProperty("urls", "https only, without URL credentials");
        browser.addProperty("authentication", "any login happens inside the page by the player; a rendered page is"
                + " not evidence of a successful login, and secrets must never be put in shared state");
        integrations.add("embeddedBrowser", browser);
        JsonObject link = new JsonObject();
        link.addProperty("call", "Panel.link(...)");
        link.addProperty("behavior", "opens the player's external browser after a native confirmation screen");
        integrations.add("externalLink", link);
        out.add("optionalIntegrations", integrations);

        out.add("unavailable", strings("registering new registry entries or network payload types after startup",
                "mixins into already loaded classes (use world-mod hooks)", "background threads, file IO,"
                        + " reflection, system commands and class loaders in object behavior",
                "outbound network requests from generated code"));
        return out;
    }

    /**
     * The manifest as one instruction line per section, so the prompt and the tool result can
     * never disagree.
     */
    public static String instructions() {
        StringBuilder out = new StringBuilder("ENGINE CAPABILITIES (actual host limits; the inspect_capabilities"
                + " tool returns the same map as JSON; it describes the engine, not proof that a creation works):\n");
        for (Map.Entry<String, JsonElement> section : manifest().entrySet()) {
            out.append("- ").append(section.getKey()).append(": ").append(text(section.getValue())).append('\n');
        }
        return out.toString();
    }

    /** Compact "key=value; ..." text of an element; nested objects go in parentheses. */
    private static String text(JsonElement element) {
        if (element.isJsonPrimitive()) return element.getAsString();
        if (element.isJsonArray()) {
            StringBuilder list = new StringBuilder();
            for (JsonElement item : element.getAsJsonArray()) {
                if (!list.isEmpty()) list.append("; ");
                list.append(text(item));
            }
            return list.toString();
        }
        if (!element.isJsonObject()) return "";
        StringBuilder fields = new StringBuilder();
        for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
            if (!fields.isEmpty()) fields.append("; ");
            String value = text(field.getValue());
            fields.append(field.getKey()).append('=')
                    .append(field.getValue().isJsonObject() ? "(" + value + ")" : value);
        }
        return fields.toString();
    }

    private static JsonArray strings(String... values) {
        JsonArray out = new JsonArray();
        for (String value : values) out.add(value);
        return out;
    }

    private CreationCapabilities() {}
}
