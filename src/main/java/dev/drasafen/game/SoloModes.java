/*
 * Lets a new world pick a challenge mode and applies that choice once, on the first server start.
 * writeNewWorld must run before the world has data; it saves a Choice with initialized false to
 * drasafen/solo-mode.json, and STANDARD writes nothing. skyblockDimensions supplies the all-air
 * flat Overworld that the Skyblock case later checks for. On SERVER_STARTED, prepare reads the
 * choice, writes the mode's own state file, builds the island for Skyblock, and finally rewrites
 * the choice as initialized so later starts skip it.
 */
package dev.drasafen.game;

import dev.drasafen.core.Catalog;
import dev.drasafen.core.Discovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

/** Per-world modes chosen when a new world is created. */
public final class SoloModes {
	/**
	 * Labels and descriptions are user-facing text.
	 */
	public enum Mode {
		STANDARD("None", "Keep normal terrain and survival without an extra challenge."),
		CAPTIVE("Captive", "Start inside a 5 x 5 border. Each shared advancement widens it. One boss each night."),
		SKYBLOCK("Skyblock", "Start on a small island in an empty Overworld. Catch wishing stars and survive Void Tides. Replaces the selected terrain."),
		NIGHTLY_BOSSES("Nightly Bosses", "Keep the selected terrain and face one boss each night.");

		public final String label;
		public final String description;
		Mode(String label, String description) { this.label = label; this.description = description; }

		public String tooltip() { return "Wishes and item combinations work in every world. " + description; }
		/**
		 * Wraps around in declaration order, so NIGHTLY_BOSSES.next() returns STANDARD.
		 */
		public Mode next() { Mode[] all = values(); return all[(ordinal() + 1) % all.length]; }
	}

	/**
	 * initialized stays false until prepare has applied the mode.
	 */
	public record Choice(Mode mode, boolean initialized) {
		public Choice { Objects.requireNonNull(mode); }
	}

	public static Path file(Path world) { return world.resolve("drasafen/solo-mode.json"); }

	/** Records a non-standard mode for a world that has no data yet. */
	public static void writeNewWorld(LevelStorageSource.LevelStorageAccess access, Mode mode) throws IOException {
		// Throws for any world that already has data, so a mode is never attached to existing
		// terrain.
		if (access.hasWorldData()) throw new IOException("Imagine modes can only be selected for a new world");
		if (mode != Mode.STANDARD)
			Catalog.atomicWrite(file(access.getLevelPath(LevelResource.ROOT)), Discovery.JSON.toJson(new Choice(mode, false)));
	}

	/** Replaces the Overworld generator with a flat, all-air one. */
	public static WorldDimensions skyblockDimensions(RegistryAccess registries, WorldDimensions dimensions) {
		// Empty structure set, plains biome, no layers at first; one air layer is then added and
		// updateLayers applied.
		FlatLevelGeneratorSettings flat = new FlatLevelGeneratorSettings(Optional.of(HolderSet.direct()),
				registries.lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS), List.of());
		flat.getLayersInfo().add(new FlatLayerInfo(1, Blocks.AIR));
		flat.updateLayers();
		return dimensions.replaceOverworldGenerator(registries, new FlatLevelSource(flat));
	}

	public static void init() {
		ServerLifecycleEvents.SERVER_STARTED.register(SoloModes::prepare);
	}

	static void prepare(MinecraftServer server) {
		// A missing file means no mode was recorded, so nothing happens.
		Path world = server.getWorldPath(LevelResource.ROOT), path = file(world); if (!Files.isRegularFile(path)) return;
		try {
			Choice choice = Discovery.JSON.fromJson(Files.readString(path), Choice.class);
			// A null parse result or an already initialized choice leaves the world untouched.
			if (choice == null || choice.initialized()) return;
			Path state = world.resolve("drasafen");
			switch (choice.mode()) {
				case CAPTIVE -> {
					Captive.State captive = new Captive.State(); captive.enabled = true; captive.prepareSpawn = true;
					Catalog.atomicWrite(state.resolve("captive.json"), Discovery.JSON.toJson(captive));
				}
				case SKYBLOCK -> {
					// Builds only when the Overworld generator is flat and every layer is air;
					// otherwise it throws before placing any block.
					if (!(server.overworld().getChunkSource().getGenerator() instanceof FlatLevelSource flat)
							|| flat.settings().getLayers().stream().anyMatch(b -> b != null && !b.isAir()))
						throw new IOException("Skyblock requires an empty Overworld; existing terrain was not changed");
					island(server);
					Catalog.atomicWrite(state.resolve("skyblock.json"), "{\"mode\":\"on\"}");
				}
				// Skyblock and Nightly Bosses share skyblock.json and differ only in its mode
				// value.
				case NIGHTLY_BOSSES -> Catalog.atomicWrite(state.resolve("skyblock.json"), "{\"mode\":\"night\"}");
				case STANDARD -> { }
			}
			// Written last, so if any step above throws, initialized stays false and the next
			// start tries again.
			Catalog.atomicWrite(path, Discovery.JSON.toJson(new Choice(choice.mode(), true)));
		} catch (Exception error) { throw new IllegalStateException("Could not initialize this world's Imagine mode", error); }
	}

	/** Builds the starting island with a tree and a stocked chest, and sets the spawn on it. */
	private static void island(MinecraftServer server) {
		// The ground is a 7 by 7 patch from -3 to 3, three blocks deep at y 62 to 64, with grass
		// on top and dirt below.
		ServerLevel world = server.overworld(); int y = 64;
		for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++)
			for (int h = -2; h <= 0; h++) world.setBlock(new BlockPos(x, y + h, z),
					(h == 0 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState(), Block.UPDATE_ALL);
		// A 3 by 3 leaf canopy over x and z -3 to -1 at y 68 and 69; persistent leaves do not
		// decay.
		for (int x = -3; x <= -1; x++) for (int z = -3; z <= -1; z++) for (int h = 4; h <= 5; h++)
			world.setBlock(new BlockPos(x, y + h, z), Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true), Block.UPDATE_ALL);
		// The log column at (-2, 65..68) overwrites the center leaf at y 68.
		for (int h = 1; h <= 4; h++) world.setBlock(new BlockPos(-2, y + h, -2), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
		BlockPos chest = new BlockPos(2, y + 1, 0); world.setBlock(chest, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
		// Fills slots 0 to 4 of the chest at (2, 65, 0).
		if (world.getBlockEntity(chest) instanceof ChestBlockEntity box) {
			box.setItem(0, new ItemStack(Items.LAVA_BUCKET)); box.setItem(1, new ItemStack(Items.ICE, 2));
			box.setItem(2, new ItemStack(Items.OAK_SAPLING, 2)); box.setItem(3, new ItemStack(Items.APPLE, 8));
			box.setItem(4, new ItemStack(Items.WHEAT_SEEDS, 4)); box.setChanged();
		}
		// Spawn is (0, 65, 0), on the grass; a respawn radius of 0 places players exactly there.
		server.setRespawnData(LevelData.RespawnData.of(world.dimension(), new BlockPos(0, y + 1, 0), 0F, 0F));
		world.getGameRules().set(GameRules.RESPAWN_RADIUS, 0, server);
	}

	private SoloModes() { }
}
