/*
 * Bundles everything one creation request needs: model instructions, input text, an output schema,
 * reference metadata and reference images. `build` derives a search query from the two
 * ingredients, gathers reference text, cards, approved examples, code and images for that query,
 * and joins them into instructions and input. Keeper mode is on whenever keeperRules is non-null.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

record CreationPrompt(String instructions, String input, JsonObject schema, JsonObject referenceContext,
							 List<ReferenceImages.Image> images) {
	static CreationPrompt build(Discovery.Ingredient first, Discovery.Ingredient second, String refinement,
								String keeperRules, OpenAIProvider.Settings settings,
								Path cacheRoot) {
		final var keeper = keeperRules != null;
		// In keeper mode only the second ingredient's name is searched. Otherwise refinement,
		// first and second are joined with spaces, and a null refinement becomes empty. So a null
		// refinement with "Iron" and "Feather" gives " Iron Feather".
		final String query = keeper ? second.name()
				: String.join(" ", refinement == null ? "" : refinement, first.name(), second.name());
		var reference = ReferenceCode.forRequest(cacheRoot, query);
		String instructions = ScriptedDesign.instructions() + "\n"
				+ HeldFrame.instructions() + AstraPixels.rules(true)
				+ "\n" + ApiCheatSheet.text();
		// In keeper mode, the multiline regex removes every line that starts, after optional
		// whitespace, with "PROTECTED MEMBERS:", together with its line break.
		if (keeper) instructions = instructions.replaceAll("(?m)^\\s*PROTECTED MEMBERS:.*\\R?", "");
		String input = ScriptedDesign.inputs(first, second, refinement)
				+ (keeper ? "\n" + keeperRules : "")
				+ "\n" + AstraPixels.references(cacheRoot,
				settings.referenceMode.equals("full") ? null : query)
				+ "\n"
				+ ReferenceLibrary.forRequest(query)
				+ "\n" + PlayerApprovedExamples.forRequest(query)
				+ "\n" + reference.text();
		var schema = AstraPixels.withPixels(ScriptedDesign.schema(), true);
		if (keeper) {
			var line = new JsonObject();
			line.addProperty("type", "string");
			line.addProperty("maxLength", 220);
			// Adds a required keeperLine string of up to 220 characters. Because CreationPatch
			// treats keeperLine as clearable, a patch schema built from this schema can also clear
			// it.
			schema.getAsJsonObject("properties").add("keeperLine", line);
			schema.getAsJsonArray("required").add("keeperLine");
		}
		List<ReferenceImages.Image> images = ReferenceImages.forRequest(cacheRoot, query);
		var metadata = new JsonObject();
		// The query is stored only as a hash, next to the ids of every card, image, code reference
		// and approved example that was selected.
		metadata.addProperty("query_sha256", Discovery.hash(query));
		JsonArray cards = new JsonArray();
		ReferenceLibrary.select(query, "").forEach(card -> cards.add(card.id()));
		metadata.add("card_ids", cards);
		JsonArray imageIds = new JsonArray();
		images.forEach(image -> imageIds.add(image.id()));
		metadata.add("image_ids", imageIds);
		JsonArray codeIds = new JsonArray();
		reference.ids().forEach(codeIds::add);
		metadata.add("code_ids", codeIds);
		JsonArray approvedIds = new JsonArray();
		PlayerApprovedExamples.ids(query).forEach(approvedIds::add);
		metadata.add("player_approved_ids", approvedIds);
		metadata.addProperty("prompt_version", "ic-v66-material-audio-cooldowns-mc26.3");
		return new CreationPrompt(instructions, input, schema, metadata, images);
	}

}
