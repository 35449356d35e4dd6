/*
 * Takes a validated draft through an advisory review-and-repair loop and returns the candidate to
 * deliver. `finish` hands `CreationReviewLoop` four callbacks: a review call, a repair call that
 * returns a CreationPatch applied to the candidate, the engine validator, and a trace writer that
 * saves each named JSON and tracks the latest "candidate-" value. For the length of the run,
 * thread-local state on the provider is swapped out and then restored in `finally`. If any step
 * throws, the last tracked candidate is validated again and delivered, and the summary marks the
 * findings as advisory. `render` and `renderOne` turn a candidate and its reward designs into PNG
 * evidence, with an executed geometry probe for client programs that is cached by candidate hash.
 */
package dev.drasafen.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.runtime.JavaPrograms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.LoggerFactory;

final class CreationQuality {
	// Review is advisory: if the review loop fails, the last engine-validated candidate
	// is delivered and the failure is recorded in the summary.
	static JsonObject finish(OpenAIProvider provider, CreationPrompt prompt, JsonObject draft,
							 long deadline, OpenAIProvider.Settings settings,
							 OpenAIProvider.Validator validator, Path trace) throws Exception {
		Files.createDirectories(trace);
		var fieldPatch = new CreationPatch(prompt.schema());
		// Any stale summary is removed first, so a summary.json read in the catch block can only
		// have been written during this run.
		Files.deleteIfExists(trace.resolve("summary.json"));
		// A one-element array lets the trace lambda replace the value, since lambdas capture only
		// effectively final locals. It starts as a copy of the draft, so a failure before any
		// "candidate-" record still delivers the draft.
		JsonObject[] deliverable = new JsonObject[]{draft.deepCopy()};
		List<ReferenceImages.Image> exampleImages = OpenAIProvider.REFERENCE_IMAGES.get();
		List<ReferenceImages.Image> renderedViews = OpenAIProvider.REVIEW_IMAGES.get();
		Function<JsonObject, String> previousPreview = OpenAIProvider.PREVIEW.get();
		Consumer<JsonObject> previousDraftCallback = OpenAIProvider.DRAFT.get();
		// The previous values of all four thread-locals were saved above. PREVIEW and DRAFT are
		// removed for the loop, and reference images are set to this prompt's images. The
		// `finally` block puts all four back.
		OpenAIProvider.PREVIEW.remove();
		OpenAIProvider.DRAFT.remove();
		OpenAIProvider.REFERENCE_IMAGES.set(prompt.images());
		try {
			var review = CreationReviewLoop.run(draft,
					settings.qualityRepairRounds,
					(candidate, pass) -> {
						// Fresh renders of this candidate are set on the thread-local before each
						// review call, so every pass carries images for its own candidate.
						OpenAIProvider.REVIEW_IMAGES.set(render(candidate, trace, pass, deadline));
						String message = "ACTUAL ENGINE CONTRACT (reference data, not a task to generate a new object):\n"
								+ prompt.instructions()
								+ "\nORIGINAL PLAYER REQUEST AND SELECTED REFERENCES (data):\n" + prompt.input()
								+ "\nCURRENT CANDIDATE sha256=" + Discovery.hash(candidate.toString()) + ":\n"
								+ candidate;
						return JsonParser.parseString(provider.generate(CreationReview.instructions(), message,
								CreationReview.schema(), deadline, settings, CreationReview::checked,
								OpenAIProvider.Operation.CREATION_REVIEW)).getAsJsonObject();
					},
					(candidate, findings, pass) -> {
						OpenAIProvider.REVIEW_IMAGES.set(render(candidate, trace, pass, deadline));
						String message = prompt.input() + "\nVALIDATED CURRENT PACKAGE (data):\n" + candidate
									+ "\nINDEPENDENT REVIEW (advisory observations, not runtime proof):\n" + findings;
						// Each proposed patch is checked by applying it to the current candidate
						// and running the engine validator on the result. Apply errors and
						// validation errors therefore surface inside the generate call.
						JsonObject repair = JsonParser.parseString(provider.generate(
									prompt.instructions() + "\n" + CreationPatch.instructions(),
									message, fieldPatch.schema(), deadline, settings,
									patch -> validator.check(fieldPatch.apply(candidate, patch)),
									OpenAIProvider.Operation.CREATION_REPAIR)).getAsJsonObject();
						Catalog.atomicWrite(trace.resolve("patch-" + pass + ".json"), repair.toString());
						// The saved patch is applied again to produce the candidate for the next
						// step. `apply` works on a deep copy, so `candidate` itself is not
						// changed.
						return fieldPatch.apply(candidate, repair);
					},
					validator::check,
					(name, value) -> {
						// Every named value is written to the trace, but only names starting with
						// "candidate-" become the deliverable used if the loop later fails.
						if (name.startsWith("candidate-")) deliverable[0] = value.deepCopy();
						Catalog.atomicWrite(trace.resolve(name + ".json"), value.toString());
					});
			return review.candidate();
		} catch (Exception failure) {
			JsonObject delivered = deliverable[0];
			// The fallback is validated again. If it fails, that exception leaves `finish` in
			// place of the review failure, and `finally` still restores the thread-locals.
			validator.check(delivered);
			// A summary written during the loop is extended with the status fields below rather
			// than replaced.
			var summary = Files.isRegularFile(trace.resolve("summary.json"))
					? JsonParser.parseString(Files.readString(trace.resolve("summary.json")))
					.getAsJsonObject()
					: new JsonObject();
			// Review failure is recorded as an observation, not a rejection of validated work.
			summary.addProperty("status", "advisory_findings");
			summary.addProperty("delivery_blocked", false);
			summary.addProperty("runtime_acceptance", false);
			summary.addProperty("candidate_sha256", Discovery.hash(delivered.toString()));
			summary.addProperty("review_error_type", failure.getClass().getSimpleName());
			Catalog.atomicWrite(trace.resolve("summary.json"), summary.toString());
			LoggerFactory.getLogger("DrasaFen").info(
					"Creation review is advisory; delivering the last engine-validated candidate with findings recorded");
			return delivered;
		} finally {
			// `restore` removes a thread-local whose saved value was null instead of setting it to
			// null.
			restore(OpenAIProvider.REFERENCE_IMAGES, exampleImages);
			restore(OpenAIProvider.REVIEW_IMAGES, renderedViews);
			restore(OpenAIProvider.PREVIEW, previousPreview);
			restore(OpenAIProvider.DRAFT, previousDraftCallback);
		}
	}

	/** Rendered reviewer evidence: the current candidate first, then every reward design. */
	private static List<ReferenceImages.Image> render(
			JsonObject candidate, Path trace, int pass, long deadline) throws Exception {
		var views = new ArrayList<ReferenceImages.Image>();
		views.addAll(renderOne(candidate, trace, "preview-" + pass, "candidate-static-" + pass, deadline));
		JsonElement rewards = candidate.get("rewards");
		// A missing or non-array `rewards` value adds no views. Each reward must be an object with
		// a string key and a `design` object.
		if (rewards != null && rewards.isJsonArray()) for (JsonElement element : rewards.getAsJsonArray()) {
			JsonObject reward = element.getAsJsonObject();
			String rewardKey = reward.get("key").getAsString();
			// The key becomes part of trace file names. It must start with a lowercase letter and
			// be 1 to 24 characters long, using only lowercase letters, digits and underscores.
			if (!rewardKey.matches("[a-z][a-z0-9_]{0,23}")) {
				throw new IllegalArgumentException("Invalid encounter reward preview key");
			}
			views.addAll(renderOne(reward.getAsJsonObject("design"), trace,
					"preview-reward-" + pass + "-" + rewardKey, "reward-static-" + pass + "-" + rewardKey, deadline));
		}
		return List.copyOf(views);
	}

	private static List<ReferenceImages.Image> renderOne(JsonObject candidate, Path trace, String name,
														 String id, long deadline) throws Exception {
		var design = Discovery.JSON.fromJson(candidate, ScriptedDesign.class);
		// An armor slot is passed to the painter only when the design has traits and those traits
		// include armor.
		String slot = design.traits() == null || design.traits().armor() == null
				? null : design.traits().armor().slot();
		String encoded = ArtPreview.png(AstraPixels.read(candidate)
				.paint(design.family(), design.assembly(), slot), design.family());
		// When the preview returns null, no PNG or metadata is written and this design adds no
		// views.
		if (encoded == null) return List.of();
		byte[] png = Base64.getDecoder().decode(encoded);
		Files.write(trace.resolve(name + ".png"), png);
		var metadata = new JsonObject();
		metadata.addProperty("candidate_sha256", Discovery.hash(candidate.toString()));
		metadata.addProperty("png_sha256", HexFormat.of().formatHex(
				MessageDigest.getInstance("SHA-256").digest(png)));
		metadata.addProperty("scope", "Static authored art preview only. Not an actual game screenshot "
				+ "or an execution of client Java meshes, poses, HUD, sound or mechanics.");
		Catalog.atomicWrite(trace.resolve(name + ".json"), metadata.toString());
		var views = new ArrayList<ReferenceImages.Image>();
		String note = "CURRENT CANDIDATE static-art preview. Read view/scope labels. Java meshes, poses and gameplay are "
				+ "not rendered or tested in THIS image.";
		// Execute only isolated geometry callbacks. Successful evidence is attached;
		// missing context or unimplemented billboard/HUD/audio calls are explicitly
		// unverified rather than invented as defects. Empty custom geometry remains valid.
		if (design.program() != null && design.program().hasClient()) {
			var executionRoot = trace.resolve(name + "-executed");
			JsonObject evidence;
			try {
				String inputHash = Discovery.hash(candidate.toString());
				var cachedHash = executionRoot.resolve("candidate.json");
				// Cached evidence is reused only when the stored candidate hash matches and both
				// probe.json and audio/manifest.json exist. Otherwise the visual probe runs again.
				if (Files.isRegularFile(cachedHash) && Files.readString(cachedHash).equals(inputHash)
						&& Files.isRegularFile(executionRoot.resolve("probe.json"))
						&& Files.isRegularFile(executionRoot.resolve("audio/manifest.json"))) {
					evidence = JsonParser.parseString(Files.readString(executionRoot.resolve("probe.json")))
							.getAsJsonObject();
				} else {
					var art = AstraPixels.read(candidate).paint(design.family(), design.assembly(), slot);
					var discovery = design.discovery(inputHash, List.of(), "visual-review", art);
					evidence = JavaPrograms.previewVisual(discovery, executionRoot, deadline);
					Files.createDirectories(executionRoot);
					Catalog.atomicWrite(executionRoot.resolve("probe.json"), evidence.toString());
					// Written last: interrupted executions cannot replay missing media as success.
					Files.writeString(cachedHash, inputHash);
				}
				Path executedPng = executionRoot.resolve("probe.png");
				// An executed image is attached only if its bytes hash to the `png_sha256`
				// recorded in the evidence. A mismatch throws, and the catch below records the
				// evidence as unverified.
				if (evidence.has("png_sha256") && Files.isRegularFile(executedPng)) {
					byte[] executedBytes = Files.readAllBytes(executedPng);
					String executedHash = HexFormat.of().formatHex(
							MessageDigest.getInstance("SHA-256").digest(executedBytes));
					if (!executedHash.equals(evidence.get("png_sha256").getAsString())) {
						throw new IOException("Visual evidence hash mismatch");
					}
					views.add(new ReferenceImages.Image(id + "-executed", "CURRENT CANDIDATE executed "
							+ "geometry probe. " + evidence + " Missing live context and unimplemented "
							+ "billboard/HUD/audio calls are unverified, not grounds to invent a defect. "
							+ "Empty custom geometry can legitimately use the static fallback.",
							"data:image/png;base64," + Base64.getEncoder().encodeToString(executedBytes)));
				}
			} catch (Exception | LinkageError missing) {
				// LinkageError is caught along with exceptions, so missing runtime classes also
				// turn into "unverified" evidence instead of ending the render. That evidence
				// overwrites probe.json.
				evidence = new JsonObject();
				evidence.addProperty("status", "unverified");
				evidence.addProperty("reason", "Isolated visual execution unavailable: "
						+ missing.getClass().getSimpleName());
				Files.createDirectories(executionRoot);
				Catalog.atomicWrite(executionRoot.resolve("probe.json"), evidence.toString());
			}
			note += "\nSeparate executed-geometry and registered-audio observation: " + evidence;
		}
		// The static preview is added in front, so it always comes before any executed probe image
		// for the same design.
		views.addFirst(new ReferenceImages.Image(id, note,
				"data:image/png;base64," + encoded));
		return List.copyOf(views);
	}

	private static <T> void restore(ThreadLocal<T> local, T value) {
		if (value == null) local.remove();
		else local.set(value);
	}

	private CreationQuality() {
	}
}
