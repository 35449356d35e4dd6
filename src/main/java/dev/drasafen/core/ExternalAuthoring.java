/*
 * Lets an outside agent create a discovery in steps. harness() returns the prompt, schema and
 * reference material for a text request without calling a provider. prepare() checks an authored
 * package and builds an unpublished Candidate. Candidate.publish() then writes the rewards, the
 * program source and the catalogue entry. The id depends only on the request_id, so preparing
 * again with the same request_id gives the same id, and publish then returns the stored entry.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Shared MCP boundary for external agents. The calling agent supplies one schema-checked package,
 * and this class verifies, builds and then publishes it.
 */
public final class ExternalAuthoring {
    /**
     * Stored as the model of every discovery built here.
     */
    private static final String MODEL = "mcp/external-author";

    /** The textual request is the single creative ingredient for an external-agent draft. */
    public static List<Discovery.Ingredient> parents(String request) {
        // The label is cut to 80 characters with an ellipsis, while the key below hashes the full
        // request.
        String visible = request.length() > 80 ? request.substring(0, 80) + "…" : request;
        // Two fixed-shape ingredients: a constant request marker and one keyed by the request's
        // hash, so identical request texts give identical ingredient keys.
        return List.of(
                new Discovery.Ingredient("creative:request", "Creative request", "material",
                        List.of("design"), List.of(), 0, "Creative request", null, null),
                new Discovery.Ingredient("creative:" + Discovery.hash(request), visible,
                        "material", List.of("concept"), List.of(), 0, visible, null, null));
    }

    /** Everything a chat-only agent needs before it creates and submits a strict package. */
    public static JsonObject harness(String request) {
        // A null request throws NullPointerException here before any prompt is built.
        if (request.isBlank() || request.length() > 16_384)
            throw new IllegalArgumentException("Request must contain 1..16384 characters");
        List<Discovery.Ingredient> parents = parents(request);
        OpenAIProvider.Settings settings = new OpenAIProvider.Settings();
        // The two parents take the usual two ingredient slots of a recipe prompt, and the request
        // itself is passed along as the text.
        CreationPrompt prompt = CreationPrompt.build(parents.get(0), parents.get(1), request,
                null, settings, FabricLoader.getInstance().getConfigDir());
        JsonObject out = new JsonObject();
        out.addProperty("instructions", prompt.instructions());
        out.addProperty("input", prompt.input());
        out.add("schema", prompt.schema());
        out.add("capabilities", CreationCapabilities.manifest());
        out.add("reference_context", prompt.referenceContext());
        JsonArray images = new JsonArray();
        for (ReferenceImages.Image image : prompt.images()) {
            JsonObject row = new JsonObject();
            row.addProperty("caption", image.caption());
            row.addProperty("data_url", image.dataUrl());
            images.add(row);
        }
        out.add("reference_images", images);
        // Tells the agent that building this harness made no provider call.
        out.addProperty("provider_request_made", false);
        return out;
    }

    /** A prepared, non-published external creation. */
    public static final class Candidate {
        public final Discovery discovery;
        public final String packageHash;
        public final JsonObject original;
        private final CreationRewards.Prepared bundle;

        Candidate(Discovery discovery, String packageHash, JsonObject original,
                  CreationRewards.Prepared bundle) {
            this.discovery = discovery;
            this.packageHash = packageHash;
            this.original = original;
            this.bundle = bundle;
        }

        /** Idempotent last-moment write; an already known draft returns its existing discovery. */
        public Discovery publish(Catalog catalog, Path configDir) throws Exception {
            // A hit on the id returns the catalogue's entry and writes nothing, which makes
            // repeated publishing harmless.
            Discovery existing = catalog.get(discovery.id());
            if (existing != null) return existing;
            // Rewards are written first, then the program source, and the catalogue entry last, so
            // the entry appears only after the other writes succeed.
            CreationRewards.publish(bundle, catalog, configDir);
            // The source file is named by the discovery id and holds the parent JSON from the
            // prepared bundle.
            Catalog.atomicWrite(configDir.resolve("program-sources")
                    .resolve(discovery.id() + ".json"), bundle.parent().toString());
            return catalog.put(discovery);
        }

        public JsonObject report() {
            JsonObject out = new JsonObject();
            out.addProperty("creation_id", discovery.id());
            out.addProperty("name", discovery.readableName());
            out.addProperty("family", discovery.family());
            out.addProperty("package_hash", packageHash);
            out.addProperty("compiled", true);
            // The report states plainly that only compilation happened, not gameplay or client
            // rendering.
            out.addProperty("gameplay_verified", false);
            out.addProperty("dynamic_client_render_executed", false);
            String image = ArtPreview.png(discovery.art(), discovery.family());
            // The preview is added only when ArtPreview returns an image.
            if (image != null) out.addProperty("preview_png", image);
            return out;
        }
    }

    /** Verifies and builds an authored package; publishes nothing. */
    public static Candidate prepare(JsonObject authored, String request, String requestId,
                                    Catalog catalog) throws Exception {
        // The format is checked first, because the id below depends on this value alone.
        if (!requestId.matches("[A-Za-z0-9_-]{8,100}"))
            throw new IllegalArgumentException("request_id must contain 8..100 letters, digits, _ or -;"
                    + " reuse it only for this draft");
        // The size is counted in characters of the compact JSON, before any schema work.
        if (authored.toString().length() > 1_048_576)
            throw new IllegalArgumentException("Authored package too large");
        /// Schema and held-frame checks run before anything is built.
        AuthoringSchema.check(authored,
                AstraPixels.withPixels(ScriptedDesign.schema(), true));
        HeldFrame.checkPackage(authored);
        List<Discovery.Ingredient> parents = parents(request);
        // Derived from the request_id, not from the package contents, so two different packages
        // with the same request_id share one id.
        String id = Discovery.hash("mcp:creation:v1:" + requestId);
        CreationRewards.Prepared bundle = CreationRewards.prepare(authored, id, parents, MODEL,
                catalog);
        // The bundle's parent JSON is read back as a ScriptedDesign and checked before any of its
        // fields are used.
        ScriptedDesign design = Discovery.JSON.fromJson(bundle.parent(), ScriptedDesign.class).checked();
        if (design.program() == null || design.program().apiVersion() != 2)
            throw new IllegalArgumentException("MCP creations need their own API-v2 Java behavior,"
                    + " as in the normal harness");
        if (design.family().equals("robot") && design.traits().mob() == null)
            throw new IllegalArgumentException("New entities need explicit traits.mob species"
                    + " and death loot policy");
        // The armor slot is passed only when armor traits exist; otherwise null.
        VisualDesign art = AstraPixels.read(bundle.parent())
                .paint(design.family(), design.assembly(),
                       design.traits().armor() == null ? null : design.traits().armor().slot());
        Discovery discovery = design.discovery(id, parents, MODEL, art);
        // Size is checked before a Candidate exists, so publish does not run into the storage
        // limits.
        Catalog.validateSize(discovery);
        // The package hash covers the authored JSON text, and the deep copy keeps later changes to
        // the caller's object out of the candidate.
        return new Candidate(discovery, Discovery.hash(authored.toString()),
                authored.deepCopy(), bundle);
    }

    private ExternalAuthoring() {}
}
