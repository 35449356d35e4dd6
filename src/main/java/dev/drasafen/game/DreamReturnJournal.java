/*
 * Captures a server player's physical state into a Saved record on the server thread, persists it
 * as one JSON file per owner UUID under the world's drasafen/dream-returns directory, and later
 * reapplies it to the player. A write goes to a temporary file that is forced to disk and
 * atomically moved into place, and then the directory itself is forced. Completing a return takes
 * two steps. delete first writes a .returned marker holding the wish id. clearCompleted then
 * removes the journal and the marker only when the ids agree, so a crash between steps can be
 * finished on the next call. The file methods are synchronized on the class.
 */
package dev.drasafen.game;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

/** Durably stores a dream's physical return state. */
public final class DreamReturnJournal {
    private static final Gson JSON = new Gson();
    private static final int VERSION = 1;
    /**
     * Per-file cap of 1 MiB, checked both before writing and before reading.
     */
    private static final int MAX_FILE_BYTES = 1 << 20;
    private static final int MAX_EFFECT_CHARS = 256 * 1024;
    /**
     * Upper bound on how many journals load will accept in one scan.
     */
    private static final int MAX_FILES = 4096;
    /**
     * Cap of 16 MiB on the summed size of the journals accepted by load.
     */
    private static final long MAX_TOTAL_BYTES = 16L << 20;
    /**
     * Record component names. read requires each of them to be present and non-null, and rejects
     * any other key except schemaVersion.
     */
    private static final Set<String> FIELDS = Arrays.stream(Saved.class.getRecordComponents())
            .map(component -> component.getName())
            .collect(java.util.stream.Collectors.toUnmodifiableSet());

    private DreamReturnJournal() {}

    private static float exhaustion(net.minecraft.world.food.FoodData food) {
        // Exhaustion is read through the food data's saved form.
        var output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        food.addAdditionalSaveData(output);
        // A missing key yields 0, so a food data object that does not save this value reads as no
        // exhaustion.
        return output.buildResult().getFloatOr("foodExhaustionLevel", 0.0F);
    }

    /**
     * Round-trips the full saved form and overwrites only the exhaustion key, so the other food
     * fields are read back with the values they already had.
     */
    private static void exhaustion(net.minecraft.world.food.FoodData food, float value) {
        var output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        food.addAdditionalSaveData(output);
        CompoundTag data = output.buildResult();
        data.putFloat("foodExhaustionLevel", value);
        food.readAdditionalSaveData(TagValueInput.create(
                ProblemReporter.DISCARDING, RegistryAccess.EMPTY, data));
    }

    /**
     * Dimension is an identifier string and gameMode is a GameType name. effectsNbt is the SNBT
     * text of a compound whose "effects" key holds the encoded effect list. write uses record
     * equality to recognise a repeat of the same pending return.
     */
    public record Saved(UUID owner, UUID wishId, String dimension, double x, double y, double z,
                        float yaw, float pitch, String gameMode, boolean allowFly, boolean flying,
                        boolean invulnerable, boolean allowModifyWorld, float flySpeed,
                        float walkSpeed, boolean noGravity, float health, float absorption,
                        int foodLevel, float saturation, float exhaustion, int air,
                        int fireTicks, int frozenTicks, String effectsNbt, int selectedSlot) {}

    public static Saved capture(ServerPlayer player, UUID wishId) {
        requireThread(player);
        java.util.Objects.requireNonNull(wishId, "wishId");
        // Health must be positive to pass validate, and a dead body is refused up front with a
        // clearer message.
        if (!player.isAlive()) throw new IllegalStateException("Cannot enter a dream with a dead body");
        // Same cap of 256 that restore enforces, so any capture can be restored.
        if (player.getActiveEffects().size() > 256)
            throw new IllegalStateException("Too many effects to journal safely");
        Abilities abilities = player.getAbilities();
        net.minecraft.world.food.FoodData food = player.getFoodData();
        Saved saved = new Saved(player.getUUID(), wishId,
                player.level().dimension().identifier().toString(),
                player.getX(), player.getY(), player.getZ(), player.getYRot(),
                player.getXRot(), player.gameMode.getGameModeForPlayer().getName(),
                abilities.mayfly, abilities.flying, abilities.invulnerable,
                abilities.mayBuild, abilities.getFlyingSpeed(), abilities.getWalkingSpeed(),
                player.isNoGravity(), player.getHealth(), player.getAbsorptionAmount(),
                food.getFoodLevel(), food.getSaturationLevel(), exhaustion(food),
                player.getAirSupply(), player.getRemainingFireTicks(),
                player.getTicksFrozen(), effects(player),
                player.getInventory().getSelectedSlot());
        // Validating here means out-of-range state fails at capture time, before anything is
        // written.
        validate(saved);
        return saved;
    }

    /**
     * Calling this again with an identical record succeeds without rewriting the file. It fails if
     * a completed-return marker is still present, or if a different unresolved return exists for
     * the same owner.
     */
    public static synchronized void write(MinecraftServer server, Saved saved) throws IOException {
        validate(saved);
        Path directory = directory(server, true);
        Path file = directory.resolve(saved.owner() + ".json");
        if (Files.exists(directory.resolve(saved.owner() + ".returned"),
                LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Clean up the completed return before starting another dream");
        // An existing journal equal to this record means the same dream is being journaled again.
        // Only the directory is forced, so a repeat call still guarantees durability.
        if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            Saved existing = read(file, saved.owner());
            if (!existing.equals(saved))
                throw new IOException("An unresolved dream return already exists for "
                        + saved.owner());
            forceDirectory(directory);
            return;
        }
        var json = JSON.toJsonTree(saved).getAsJsonObject();
        // read rejects any file whose schemaVersion is missing or differs from VERSION.
        json.addProperty("schemaVersion", VERSION);
        byte[] bytes = (JSON.toJson(json) + '\n').getBytes(StandardCharsets.UTF_8);
        // The size is checked on the encoded bytes, before anything touches disk.
        if (bytes.length > MAX_FILE_BYTES) throw new IOException("Dream return journal exceeds size limit");
        // The temporary file is created in the target directory so that the atomic move stays
        // within one file system.
        Path temporary = Files.createTempFile(directory, saved.owner() + "-", ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temporary,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) channel.write(buffer);
                // Forcing content and metadata before the rename means the journal name never
                // points at partially written data after a crash.
                channel.force(true);
            }
            Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE);
            forceDirectory(directory);
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing;
            // after a failure it removes the partial file.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Returns every pending return keyed by owner. A missing directory gives an empty map and is
     * not created. Any bad file aborts the whole load with an IOException instead of being
     * skipped.
     */
    public static synchronized Map<UUID, Saved> load(MinecraftServer server) throws IOException {
        Path directory = directory(server, false);
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) return Map.of();
        Map<UUID, Saved> saved = new HashMap<>();
        long total = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.json")) {
            for (Path file : files) {
                // Checked before adding, so at most MAX_FILES journals are accepted.
                if (saved.size() >= MAX_FILES)
                    throw new IOException("Too many dream return journals");
                String name = file.getFileName().toString();
                UUID owner;
                try {
                    // The "*.json" glob guarantees the suffix, so dropping the last 5 characters
                    // leaves the owner part.
                    owner = UUID.fromString(name.substring(0, name.length() - 5));
                } catch (RuntimeException exception) {
                    throw new IOException("Invalid dream return filename: " + name, exception);
                }
                // UUID.fromString also accepts forms such as upper-case hex. Requiring the name to
                // equal the UUID's own lower-case text means an upper-case filename is rejected.
                if (!name.equals(owner + ".json"))
                    throw new IOException("Noncanonical dream return owner filename: " + name);
                // A completed marker means this return already happened. clearCompleted removes
                // the journal, so it is not reported.
                if (clearCompleted(directory, owner)) continue;
                var state = read(file, owner);
                // read has already limited each file to 1 MiB; this adds up the accepted files
                // against the 16 MiB total.
                total += Files.size(file);
                if (total > MAX_TOTAL_BYTES)
                    throw new IOException("Dream return journal total exceeds size limit");
                // put returns the earlier mapping, so a second file for the same owner aborts the
                // load.
                if (saved.put(owner, state) != null)
                    throw new IOException("Duplicate dream return owner: " + owner);
            }
        }
        // The caller receives an unmodifiable copy.
        return Map.copyOf(saved);
    }

    /**
     * A pending completion marker takes priority, and after cleanup the owner is reported as
     * having no return. If the directory does not exist, the path checks below find nothing and
     * the result is empty.
     */
    public static synchronized Optional<Saved> loadFor(MinecraftServer server, UUID owner)
            throws IOException {
        java.util.Objects.requireNonNull(owner, "owner");
        Path directory = directory(server, false);
        if (clearCompleted(directory, owner)) return Optional.empty();
        Path file = directory.resolve(owner + ".json");
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return Optional.empty();
        return Optional.of(read(file, owner));
    }

    /**
     * Returns false only when the saved dimension is not loaded. Effects are decoded and checked
     * before any player state changes. A rejected effect or clamped health throws after the player
     * has already been changed, and the exception message tells the caller to keep the journal.
     */
    public static boolean restore(ServerPlayer player, Saved saved) {
        requireThread(player);
        validate(saved);
        if (!player.getUUID().equals(saved.owner()))
            throw new IllegalArgumentException("Dream return owner does not match player");
        var world = player.level().getServer().getLevel(ResourceKey.create(
                Registries.DIMENSION, Identifier.parse(saved.dimension())));
        if (world == null) return false;
        List<MobEffectInstance> effects;
        try {
            // Reverses effects(): the SNBT text is parsed to a compound, and its "effects" entry
            // is decoded with the player's registries.
            var encoded = net.minecraft.nbt.TagParser.parseCompoundFully(saved.effectsNbt()).get("effects");
            if (encoded == null) throw new IllegalArgumentException("Missing saved effects list");
            effects = MobEffectInstance.CODEC.listOf().parse(RegistryOps.create(
                    NbtOps.INSTANCE, player.registryAccess()), encoded)
                    .getOrThrow();
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot decode saved dream body effects", exception);
        }
        if (effects.size() > 256)
            throw new IllegalArgumentException("Too many saved effects");
        // A second instance of the same effect type, or one the player cannot accept, is refused
        // up front, because addEffect would merge or reject it later.
        Set<Object> effectTypes = new HashSet<>();
        for (MobEffectInstance effect : effects) {
            if (!effectTypes.add(effect.getEffect()) || !player.canBeAffected(effect))
                throw new IllegalArgumentException("Duplicate or unsupported saved effect");
        }
        // An empty relative-flag set makes the coordinates and rotation absolute.
        player.teleportTo(world, saved.x(), saved.y(), saved.z(), Set.of(),
                saved.yaw(), saved.pitch(), true);
        // validate has already ensured that this name resolves, so byName never falls back to null
        // here.
        player.setGameMode(GameType.byName(saved.gameMode(), null));
        // Existing effects are cleared first, so the player ends with exactly the saved list.
        player.removeAllEffects();
        for (MobEffectInstance effect : effects) {
            if (!player.addEffect(effect))
                throw new IllegalStateException("Saved status effect was rejected during restoration");
        }
        Abilities abilities = player.getAbilities();
        abilities.mayfly = saved.allowFly();
        abilities.flying = saved.flying();
        abilities.invulnerable = saved.invulnerable();
        abilities.mayBuild = saved.allowModifyWorld();
        abilities.setFlyingSpeed(saved.flySpeed());
        abilities.setWalkingSpeed(saved.walkSpeed());
        player.setNoGravity(saved.noGravity());
        player.setHealth(saved.health());
        player.setAbsorptionAmount(saved.absorption());
        // The setters clamp the values. For example, saved health 30 with a current maximum of 20
        // reads back as 20, which differs by more than 0.001, so this throws instead of silently
        // losing health.
        if (Math.abs(player.getHealth() - saved.health()) > 0.001F
                || Math.abs(player.getAbsorptionAmount() - saved.absorption()) > 0.001F)
            throw new IllegalStateException("Saved dream body health was clamped; retain the return journal");
        net.minecraft.world.food.FoodData food = player.getFoodData();
        food.setFoodLevel(saved.foodLevel());
        food.setSaturation(saved.saturation());
        exhaustion(food, saved.exhaustion());
        player.setAirSupply(saved.air());
        player.setRemainingFireTicks(saved.fireTicks());
        player.setTicksFrozen(saved.frozenTicks());
        // Clearing velocity and fall distance stops the teleported player from keeping momentum or
        // taking fall damage on arrival.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        player.getInventory().setSelectedSlot(saved.selectedSlot());
        player.onUpdateAbilities();
        // The server-side slot change is sent to the client explicitly so that both agree on the
        // held item.
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket(
                saved.selectedSlot()));
        player.getInventory().setChanged();
        // Resends the inventory, and also any other open container, so the client view matches the
        // restored state.
        player.inventoryMenu.sendAllDataToRemote();
        if (player.containerMenu != player.inventoryMenu) player.containerMenu.sendAllDataToRemote();
        return true;
    }

    /**
     * Rebases a saved return onto the current state of a DreamBody entity. Position, dimension,
     * health, absorption, air, fire, freeze and effects come from the body; rotation, mode,
     * abilities, food and slot are kept from the saved record. A null or removed body returns the
     * input unchanged.
     */
    static Saved atBody(Saved saved, DreamBody body) {
        if (body == null || body.isRemoved()) return saved;
        Saved relocated = new Saved(saved.owner(), saved.wishId(),
                body.level().dimension().identifier().toString(), body.getX(), body.getY(),
                body.getZ(), saved.yaw(), saved.pitch(), saved.gameMode(), saved.allowFly(),
                saved.flying(), saved.invulnerable(), saved.allowModifyWorld(),
                saved.flySpeed(), saved.walkSpeed(), saved.noGravity(),
                Math.min(body.getHealth(), body.owner().getMaxHealth()),
                body.getAbsorptionAmount(), saved.foodLevel(), saved.saturation(),
                saved.exhaustion(), body.getAirSupply(), body.getRemainingFireTicks(),
                body.getTicksFrozen(), effects(body), saved.selectedSlot());
        validate(relocated);
        return relocated;
    }

    /**
     * Encodes a snapshot of the active effects as an NBT list using registry-aware ops, wraps it
     * under "effects" and returns the SNBT text that restore parses back.
     */
    private static String effects(net.minecraft.world.entity.LivingEntity living) {
        var encoded = MobEffectInstance.CODEC.listOf().encodeStart(RegistryOps.create(
                NbtOps.INSTANCE, living.registryAccess()), List.copyOf(living.getActiveEffects()))
                .getOrThrow();
        CompoundTag data = new CompoundTag();
        data.put("effects", encoded);
        return data.toString();
    }

    /**
     * Does not delete the journal directly. It first durably records the journal's wish id in a
     * .returned marker, then lets clearCompleted remove both files. A crash in between leaves the
     * marker, and the next load, loadFor or delete finishes the cleanup.
     */
    public static synchronized void delete(MinecraftServer server, UUID owner) throws IOException {
        java.util.Objects.requireNonNull(owner, "owner");
        Path directory = directory(server, false);
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) return;
        Path file = directory.resolve(owner + ".json");
        if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            // Reading validates the journal and supplies the wish id to record.
            Saved saved = read(file, owner);
            Path marker = directory.resolve(owner + ".returned");
            Path temporary = Files.createTempFile(directory, owner + "-returned-", ".tmp");
            try {
                try (FileChannel channel = FileChannel.open(temporary,
                        StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    // A UUID's text is 36 ASCII characters, which is the exact marker size
                    // clearCompleted requires.
                    ByteBuffer bytes = StandardCharsets.UTF_8.encode(
                            saved.wishId().toString());
                    while (bytes.hasRemaining()) channel.write(bytes);
                    channel.force(true);
                }
                // REPLACE_EXISTING lets a stale marker from an interrupted earlier attempt be
                // overwritten.
                Files.move(temporary, marker, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                forceDirectory(directory);
            } finally {
                Files.deleteIfExists(temporary);
            }
        }
        // Also runs when there is no journal, so a leftover marker alone is cleared.
        clearCompleted(directory, owner);
    }

    /**
     * Returns false when there is no marker. Otherwise the marker must be a regular 36-byte file
     * holding a UUID that equals the journal's wish id, if a journal exists. A mismatch is an
     * error, not a cleanup. The journal is deleted before the marker, so a crash between the two
     * deletions leaves the marker for the next call to finish.
     */
    private static boolean clearCompleted(Path directory, UUID owner) throws IOException {
        Path completed = directory.resolve(owner + ".returned");
        if (!Files.exists(completed, LinkOption.NOFOLLOW_LINKS)) return false;
        if (!Files.isRegularFile(completed, LinkOption.NOFOLLOW_LINKS)
                || Files.size(completed) != 36)
            throw new IOException("Invalid completed dream return marker");
        UUID wishId;
        try {
            wishId = UUID.fromString(Files.readString(completed));
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid completed dream wish", exception);
        }
        Path journal = directory.resolve(owner + ".json");
        if (Files.exists(journal, LinkOption.NOFOLLOW_LINKS)
                && !read(journal, owner).wishId().equals(wishId))
            throw new IOException("Completed dream marker does not match its return");
        if (Files.deleteIfExists(journal)) forceDirectory(directory);
        Files.delete(completed);
        forceDirectory(directory);
        return true;
    }

    /**
     * Refuses links, non-regular files and oversized files before reading. It then requires the
     * exact field set, validates ranges and checks the owner against the filename. Runtime
     * failures from parsing, type conversion or validation become an IOException, so callers
     * handle a single failure type.
     */
    private static Saved read(Path file, UUID expectedOwner) throws IOException {
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || Files.size(file) > MAX_FILE_BYTES)
            throw new IOException("Invalid or oversized dream return: " + file.getFileName());
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file,
                    StandardCharsets.UTF_8)).getAsJsonObject();
            // getAsInt on a value that is not a number throws, and that is reported through the
            // catch below.
            if (!json.has("schemaVersion") || json.get("schemaVersion").getAsInt() != VERSION)
                throw new IllegalArgumentException("Unsupported dream return schema");
            for (String field : FIELDS) {
                if (!json.has(field) || json.get(field).isJsonNull())
                    throw new IllegalArgumentException("Missing saved body field: " + field);
            }
            for (String field : json.keySet()) {
                if (!FIELDS.contains(field) && !field.equals("schemaVersion"))
                    throw new IllegalArgumentException("Unknown saved body field: " + field);
            }
            Saved saved = JSON.fromJson(json, Saved.class);
            validate(saved);
            if (!expectedOwner.equals(saved.owner()))
                throw new IllegalArgumentException("Saved owner differs from journal filename");
            return saved;
        } catch (RuntimeException exception) {
            throw new IOException("Cannot read dream return " + file.getFileName(), exception);
        }
    }

    /**
     * Resolves the world root to its real path and then walks drasafen/dream-returns one step at a
     * time. With create false, a missing step returns the expected path without making it, and
     * callers check existence themselves. With create true, each new directory's parent is forced
     * so the new entry survives a crash.
     */
    private static Path directory(MinecraftServer server, boolean create) throws IOException {
        Path root = server.getWorldPath(LevelResource.ROOT).toRealPath();
        Path current = root;
        for (String part : List.of("drasafen", "dream-returns")) {
            current = current.resolve(part);
            if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                if (!create) return root.resolve("drasafen/dream-returns");
                Files.createDirectory(current);
                forceDirectory(current.getParent());
            }
            // NOFOLLOW_LINKS makes a symbolic link fail this check, so neither step can redirect
            // the journal elsewhere.
            if (!Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Dream journal directory cannot be a link or non-directory: "
                        + current);
        }
        return current;
    }

    /**
     * Forcing a directory channel flushes its entries, which makes the preceding creates, renames
     * and deletes durable.
     */
    private static void forceDirectory(Path directory) throws IOException {
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    private static void requireThread(ServerPlayer player) {
        java.util.Objects.requireNonNull(player, "player");
        // Capture and restore read and change live player state, so both are confined to the
        // server's own thread.
        if (player.level().getServer() == null || !player.level().getServer().isSameThread())
            throw new IllegalStateException("Dream body capture/restore requires the server thread");
    }

    /**
     * Shared by capture, write, read, restore and atBody, so every record that is stored or
     * applied meets the same ranges. The lower health bound of Float.MIN_VALUE means health must
     * be positive, and the selected slot is limited to the nine hotbar positions 0 to 8.
     */
    private static void validate(Saved saved) {
        java.util.Objects.requireNonNull(saved, "saved");
        java.util.Objects.requireNonNull(saved.owner(), "owner");
        java.util.Objects.requireNonNull(saved.wishId(), "wishId");
        if (saved.dimension() == null || saved.dimension().length() > 256
                || Identifier.tryParse(saved.dimension()) == null)
            throw new IllegalArgumentException("Invalid saved dimension");
        number(saved.x(), -3.0E7, 3.0E7, "x");
        number(saved.z(), -3.0E7, 3.0E7, "z");
        number(saved.y(), -1.0E6, 1.0E6, "y");
        number(saved.yaw(), -1.0E9, 1.0E9, "yaw");
        number(saved.pitch(), -90, 90, "pitch");
        if (saved.gameMode() == null || GameType.byName(saved.gameMode(), null) == null)
            throw new IllegalArgumentException("Invalid saved game mode");
        number(saved.flySpeed(), 0, 1000, "fly speed");
        number(saved.walkSpeed(), 0, 1000, "walk speed");
        number(saved.health(), Float.MIN_VALUE, 1000000, "health");
        number(saved.absorption(), 0, 1000000, "absorption");
        number(saved.foodLevel(), 0, 20, "food");
        number(saved.saturation(), 0, 1000000, "saturation");
        number(saved.exhaustion(), 0, 1000000, "exhaustion");
        number(saved.air(), -1000000, 1000000, "air");
        number(saved.fireTicks(), -1000000, 1000000, "fire ticks");
        number(saved.frozenTicks(), 0, 1000000, "frozen ticks");
        number(saved.selectedSlot(), 0, 8, "selected slot");
        String effects = saved.effectsNbt();
        if (effects == null || effects.isBlank() || effects.length() > MAX_EFFECT_CHARS)
            throw new IllegalArgumentException("Invalid saved effects size");
        // A cheap structural scan runs before any SNBT parsing. Brackets inside single or double
        // quotes are ignored, a backslash escapes the next quoted character, and { and [ share one
        // depth counter capped at 64. For example, {effects:[{id:"x"}]} reaches depth 3 and ends
        // at 0.
        int depth = 0;
        char quote = 0;
        boolean escaped = false;
        for (int index = 0; index < effects.length(); index++) {
            char character = effects.charAt(index);
            if (quote != 0) {
                if (escaped) escaped = false;
                else if (character == '\\') escaped = true;
                else if (character == quote) quote = 0;
            } else if (character == '"' || character == '\'') quote = character;
            else if (character == '{' || character == '[') {
                if (++depth > 64)
                    throw new IllegalArgumentException("Saved effects nesting too deep");
            } else if (character == '}' || character == ']') {
                if (--depth < 0) throw new IllegalArgumentException("Unbalanced saved effects");
            }
        }
        // An unclosed bracket or quote at the end fails the same way as a stray closer.
        if (depth != 0 || quote != 0)
            throw new IllegalArgumentException("Unbalanced saved effects");
    }

    /**
     * int and float arguments widen to double. NaN and both infinities fail the finiteness check
     * before the range comparison.
     */
    private static void number(double value, double min, double max, String field) {
        if (!Double.isFinite(value) || value < min || value > max)
            throw new IllegalArgumentException("Invalid saved " + field);
    }
}
