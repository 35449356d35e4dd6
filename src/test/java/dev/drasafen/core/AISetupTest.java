package dev.drasafen.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class AISetupTest {
    @TempDir static Path game;
    @TempDir Path config;
    private static Path previousGameDir;

    // Settings default their key file under the loader's config folder; keep that out of the working folder.
    @BeforeAll static void isolateGameDir() {
        previousGameDir = FabricLoader.getInstance().getGameDir();
        FabricLoader.getInstance().setGameDir(game);
    }

    @AfterAll static void restoreGameDir() { FabricLoader.getInstance().setGameDir(previousGameDir); }

    /** Run in a child JVM, whose environment the test chooses: prints the key the provider would use. */
    public static final class KeyProbe {
        public static void main(String[] args) throws IOException {
            OpenAIProvider.Settings settings = new OpenAIProvider.Settings();
            settings.provider = args[0];
            settings.keyFile = args[1];
            System.out.print(AISetup.readApiKey(settings));
        }
    }

    private static String probe(String provider, Path keyFile, Map<String, String> env) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dfabric.gameDir=" + game, KeyProbe.class.getName(), provider, keyFile.toString());
        for (AIProviderKind kind : AIProviderKind.values()) builder.environment().remove(kind.environmentKey());
        builder.environment().putAll(env);
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    private static boolean noEnvironmentKey(AIProviderKind kind) {
        String value = System.getenv(kind.environmentKey());
        return value == null || value.isBlank();
    }

    @Test
    void saveAndLoadRoundTripTheSettingsAndKey() throws IOException {
        assumeTrue(noEnvironmentKey(AIProviderKind.OPENAI));
        AISetup setup = new AISetup(config);
        assertTrue(setup.needsSetup());
        OpenAIProvider.Settings settings = setup.load();
        assertEquals(config.resolve("drasafen-openai.key").toString(), settings.keyFile);
        settings.enabled = true;
        settings.astraModel = "gpt-custom";
        settings.serviceTier = "flex";
        settings.qualityRepairRounds = 3;
        setup.save(settings, "  sk-first \n");

        OpenAIProvider.Settings loaded = setup.load();
        assertTrue(loaded.enabled && loaded.setupComplete);
        assertEquals("gpt-custom", loaded.astraModel);
        assertEquals("flex", loaded.serviceTier);
        assertEquals(3, loaded.qualityRepairRounds);
        assertEquals("gpt-custom", loaded.providerProfiles.get("openai").model);
        assertEquals("sk-first", AISetup.readApiKey(loaded));
        assertFalse(setup.needsSetup());

        setup.save(loaded, " ");
        assertEquals("sk-first", AISetup.readApiKey(setup.load()));
        assertThrows(IOException.class, () -> setup.save(loaded, "sk first"));
        assertEquals("sk-first", AISetup.readApiKey(setup.load()));
    }

    @Test
    void readSettingsFillsNullsAndRefusesBadFiles() throws IOException {
        Path file = config.resolve("settings.json"), key = config.resolve("drasafen-openai.key");
        // Left out, the model and key file are the provider's own, not OpenAI's.
        Files.writeString(file, "{\"provider\":\"gemini\",\"codingReasoning\":\"extreme\",\"providerProfiles\":null}");
        OpenAIProvider.Settings settings = AISetup.readSettings(file, key);
        assertEquals(AIProviderKind.GEMINI, settings.providerKind());
        assertEquals(AIProviderKind.GEMINI.defaultModel(), settings.astraModel);
        assertEquals(config.resolve("drasafen-gemini.key").toString(), settings.keyFile);
        assertEquals("low", settings.codingReasoning);
        assertTrue(settings.providerProfiles.isEmpty());
        for (String bad : new String[]{"{\"provider\":\"skynet\"}", "{not json", ""}) {
            Files.writeString(file, bad);
            assertThrows(IOException.class, () -> AISetup.readSettings(file, key), bad);
            assertEquals(bad, Files.readString(file));
        }
    }

    @Test
    void keyFileIsReadWhenNoEnvironmentKeyAndBlankOrMissingIsRequired() throws IOException {
        assumeTrue(noEnvironmentKey(AIProviderKind.ANTHROPIC));
        OpenAIProvider.Settings settings = new OpenAIProvider.Settings();
        settings.provider = "anthropic";
        settings.keyFile = config.resolve("claude.key").toString();
        assertThrows(AISetup.RequiredException.class, () -> AISetup.readApiKey(settings));
        Files.writeString(Path.of(settings.keyFile), " \n\t");
        assertThrows(AISetup.RequiredException.class, () -> AISetup.readApiKey(settings));
        Files.writeString(Path.of(settings.keyFile), "\n sk-ant-1 \n");
        assertEquals("sk-ant-1", AISetup.readApiKey(settings));
    }

    @Test
    void environmentKeyWinsOverTheKeyFileUnlessBlank() throws Exception {
        Path keyFile = config.resolve("drasafen-openai.key");
        Files.writeString(keyFile, "file-key");
        assertEquals("env-key", probe("openai", keyFile, Map.of("OPENAI_API_KEY", " env-key ")));
        assertEquals("file-key", probe("openai", keyFile, Map.of("OPENAI_API_KEY", "  ")));
        assertEquals("file-key", probe("openai", keyFile, Map.of("GEMINI_API_KEY", "other-provider")));
    }

    @Test
    void providerSwitchKeepsEachProvidersProfile() throws IOException {
        AISetup setup = new AISetup(config);
        OpenAIProvider.Settings openai = setup.load();
        openai.astraModel = "gpt-custom";

        OpenAIProvider.Settings claude = setup.selectProvider(openai, "Anthropic");
        assertEquals("openai", openai.provider, "the original is left alone");
        assertEquals("anthropic", claude.provider);
        assertEquals(AIProviderKind.ANTHROPIC.defaultModel(), claude.astraModel);
        assertEquals(config.resolve("drasafen-anthropic.key").toString(), claude.keyFile);
        assertEquals("gpt-custom", claude.providerProfiles.get("openai").model);

        claude.astraModel = "claude-custom";
        claude.keyFile = config.resolve("elsewhere.key").toString();
        OpenAIProvider.Settings back = setup.selectProvider(claude, "openai");
        assertEquals("gpt-custom", back.astraModel);
        assertEquals(config.resolve("drasafen-openai.key").toString(), back.keyFile);
        OpenAIProvider.Settings again = setup.selectProvider(back, "anthropic");
        assertEquals("claude-custom", again.astraModel);
        assertEquals(claude.keyFile, again.keyFile);

        assertThrows(IOException.class, () -> setup.selectProvider(openai, "skynet"));
    }
}
