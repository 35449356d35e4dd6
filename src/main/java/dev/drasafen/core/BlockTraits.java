/*
 * Describes the physical traits of an authored block and ties them to vanilla blocks for mining
 * and sounds. checked enforces numeric ranges, then resolves both ids through reference. reference
 * normalizes the id and requires a registered minecraft block that is not air or fluid. On failure
 * it builds an error listing suggested real ids. ofVanilla copies the traits of an existing block,
 * and contract and schema give the model its instructions and JSON shape. schema checks the JSON
 * shape but not that the ids name real blocks, so JSON that passes AuthoringSchema must still go
 * through checked.
 */
package dev.drasafen.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Physical properties of an authored block, tied to vanilla block references for mining and sounds. */
public record BlockTraits(String basis, String miningBlock, String soundBlock, float hardness, float resistance,
		boolean requiresTool, int luminance) {
	/**
	 * Returns this so it can be chained after construction. The isFinite checks reject NaN and
	 * infinities, which the range comparisons alone would let through. basis must be non-blank and
	 * at most 320 chars.
	 */
	public BlockTraits checked() {
		if (luminance < 0 || luminance > 15 || basis == null || basis.isBlank() || basis.length() > 320
				|| !Float.isFinite(hardness) || hardness < 0 || hardness > 100
				|| !Float.isFinite(resistance) || resistance < 0 || resistance > 3_600_000)
			throw new IllegalArgumentException("Invalid block physics");
		// The resolved states are discarded; these calls serve only to throw on an invalid mining
		// or sound id.
		reference(miningBlock); reference(soundBlock);
		return this;
	}

	/**
	 * Strips blockstate or NBT suffixes and adds the default namespace: " Oak Planks[axis=y]"
	 * becomes "oak planks[axis=y]", is cut to "oak planks", and ends as "minecraft:oak_planks". A
	 * '[' wins whenever present, even when a '{' comes first. tryParse returns null for text that
	 * is not a valid identifier.
	 */
	static Identifier normalize(String id) {
		String text = id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
		int state = text.indexOf('['), data = text.indexOf('{'), cut = state >= 0 ? state : data;
		if (cut >= 0) text = text.substring(0, cut);
		text = text.replace(' ', '_');
		if (!text.contains(":")) text = "minecraft:" + text;
		return Identifier.tryParse(text);
	}

	public static BlockState reference(String id) {
		Identifier key = normalize(id);
		// Ids from other namespaces are rejected even when registered; the message embeds
		// suggestions derived from the normalized key.
		if (key == null || !key.getNamespace().equals("minecraft") || !BuiltInRegistries.BLOCK.containsKey(key))
			throw new IllegalArgumentException("\"" + id + "\" is not a block in Minecraft 26.3. Use an existing "
					+ "vanilla block id for miningBlock/soundBlock" + suggest(key));
		BlockState state = BuiltInRegistries.BLOCK.getValue(key).defaultBlockState();
		// Checks the default state, so a fluid block such as water fails through its non-empty
		// fluid state.
		if (state.isAir() || !state.getFluidState().isEmpty())
			throw new IllegalArgumentException("Use a solid material reference, not air or fluid");
		return state;
	}

	/** Gives the model bounded, truthful id examples after a hallucinated reference. */
	private static String suggest(Identifier key) {
		// The path is split on '_' and '/', keeping words longer than 2 chars. "shiny_steel_block"
		// yields shiny, steel and block, and ids containing any of them are sorted with the first
		// 12 kept. A null key has no words, so the fixed example list is returned.
		var words = key == null ? List.<String>of() : Arrays.stream(key.getPath().split("[_/]"))
				.filter(w -> w.length() > 2).toList();
		var close = BuiltInRegistries.BLOCK.keySet().stream().filter(id -> id.getNamespace().equals("minecraft")
				&& words.stream().anyMatch(w -> id.getPath().contains(w))).map(Identifier::toString).sorted().limit(12).toList();
		return close.isEmpty() ? ", e.g. minecraft:iron_block, minecraft:glass, minecraft:oak_planks, "
				+ "minecraft:stone, minecraft:copper_block, minecraft:redstone_lamp, minecraft:observer, "
				+ "minecraft:white_wool, minecraft:obsidian."
				: ". Closest real ids: " + String.join(", ", close) + ".";
	}

	/**
	 * Uses the block's own id for both mining and sound and reads live registry values; the result
	 * is not passed through checked.
	 */
	public static BlockTraits ofVanilla(Block block) {
		String id = BuiltInRegistries.BLOCK.getKey(block).toString();
		return new BlockTraits("Actual vanilla block properties.", id, id, block.defaultDestroyTime(),
				block.getExplosionResistance(), block.defaultBlockState().requiresCorrectToolForDrops(),
				block.defaultBlockState().getLightEmission());
	}

	/**
	 * The luminance range 0..15 stated here matches checked and schema, so any change to one range
	 * needs the same change in the other two.
	 */
	public static String contract() {
		return "Block physics: every block needs traits.block (null for other forms). Choose miningBlock: a real "
				+ "minecraft: block ID whose vanilla effective-tool and harvest-tier rules suit this material. "
				+ "The engine queries the actual held tool against that reference, including tool tags and tiers; "
				+ "it does NOT copy the reference's loot or behavior. Choose soundBlock: a real vanilla block ID "
				+ "for its hit/break/place/step/fall sounds. luminance is steady emitted block light, 0..15; "
				+ "emissive-looking paint alone does not light the world. Dynamic light belongs in program. "
				+ "Author independent hardness (0 instant, otherwise ordinary Minecraft hardness units) and "
				+ "resistance (blast resistance), plus requiresTool (a suitable reference tool is necessary for "
				+ "the block item to drop). With requiresTool=false it drops with any tool or bare hands; "
				+ "effective tools still speed mining. Fragile fixtures, loose terrain, timber, masonry and "
				+ "dense metal should not all have stone's hardness. Ground choices in construction and supplied "
				+ "parent properties, not legacy power or arbitrary bonuses. basis briefly explains the physical "
				+ "choice. Only registered vanilla IDs, never air/fluid. No special magic or destruction effect "
				+ "unless intrinsically justified and implemented in program.\n";
	}

	/**
	 * Parsed fresh on every call, so callers get their own mutable copy. All seven fields are
	 * required and unknown keys are rejected.
	 */
	public static JsonObject schema() {
		return JsonParser.parseString("""
		{"type":"object","additionalProperties":false,"properties":{
		"basis":{"type":"string","maxLength":320},"miningBlock":{"type":"string"},"soundBlock":{"type":"string"},
		"hardness":{"type":"number","minimum":0,"maximum":100},"resistance":{"type":"number","minimum":0,"maximum":3600000},"requiresTool":{"type":"boolean"},"luminance":{"type":"integer","minimum":0,"maximum":15}},
		"required":["basis","miningBlock","soundBlock","hardness","resistance","requiresTool","luminance"]}
		""").getAsJsonObject();
	}
}
