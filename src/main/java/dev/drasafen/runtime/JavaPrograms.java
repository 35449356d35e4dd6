/*
 * Turns player-supplied Java source into loadable behavior classes for three kinds: server
 * behaviors, client visuals and world rules. prepare hashes the source per kind, caches one future
 * per hash and runs compile on a single worker thread. compile either reloads a cached jar or runs
 * javac against a class path built once by classpath(), then rewrites every class through
 * instrument so each method checks a budget and every referenced owner passes allowed. The author
 * methods compile synchronously and leave a marker file named by the hash, and prepare requires
 * that marker before compiling untrusted server code. describe and mappingsFile read the same
 * class path with ASM to report game APIs.
 */
package dev.drasafen.runtime;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.ApiReferenceText;
import dev.drasafen.core.CreationLimits;
import dev.drasafen.core.VanillaReferences;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;
import net.minecraft.world.entity.Entity;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.slf4j.Logger;

/** Compiles, caches, and class-loads Java 25 discovery behavior. */
public final class JavaPrograms {
	/**
	 * Part of the cache directory path for compiled jars, the mappings file and the client jar, so
	 * a different value starts from an empty cache.
	 */
	private static final String REVISION = "java-v42-native-mc26.3";
	/**
	 * Single daemon thread: compiles run one at a time in submission order and never keep the JVM
	 * alive.
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "DrasaFen-Java");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Access-ordered, so the first key in iteration is the least recently used; only touched
	 * inside the synchronized prepare and trustRemote.
	 */
	private static final Map<String, CompletableFuture<Class<?>>> CLASSES = new LinkedHashMap<>(32, .75f, true);
	private static List<Path> classpath;

	enum Kind {
		/**
		 * salt is prefixed to the source before hashing, so the same text gives a different key
		 * for each kind; type is both the required class name and the source file name.
		 */
		SERVER("ic-java-api2\n", "Behavior"),
		CLIENT("ic-visual-api1\n", "Visual"),
		WORLD("ic-world-api1\n", "Rule");
		final String salt, type;
		Kind(String salt, String type) { this.salt = salt; this.type = type; }
	}
	/**
	 * One access-ordered cache of source to hash per kind, capped at 256 entries by digest.
	 */
	private static final Map<Kind, Map<String, String>> HASHES = new EnumMap<>(Kind.class);
	/**
	 * When set, client and world sources compile without an authored marker; server sources still
	 * need one.
	 */
	private static boolean remoteTrusted;

	/**
	 * Memoizes Discovery.hash of salt plus source; after inserting, the least recently used
	 * entries are dropped until at most 256 remain.
	 */
	private static synchronized String digest(String source, Kind kind) {
		Map<String, String> cache = HASHES.computeIfAbsent(kind,
			k -> new LinkedHashMap<>(64, .75f, true));
		String known = cache.get(source);
		if (known != null) return known;
		String hash = dev.drasafen.core.Discovery.hash(kind.salt + source);
		cache.put(source, hash);
		while (cache.size() > 256) cache.remove(cache.keySet().iterator().next());
		return hash;
	}
	public static String hash(String source) { return digest(source, Kind.SERVER); }
	public static String visualHash(String source) { return digest(source, Kind.CLIENT); }
	public static String worldHash(String source) { return digest(source, Kind.WORLD); }
	/**
	 * True when an earlier author call left a marker file named by this source's server hash.
	 */
	public static boolean wasAuthored(String source) {
		return source != null && Files.isRegularFile(root().resolve("authored").resolve(hash(source)));
	}
	public static boolean wasVisualAuthored(String source) {
		return source != null && Files.isRegularFile(
			root().resolve("authored").resolve(visualHash(source)));
	}
	/**
	 * Compiles on the caller's thread by blocking on the future, then records the marker that
	 * later lets load compile the same source without local authoring. Failures are unwrapped to
	 * the innermost cause, so the caller sees the compiler or filter message rather than an
	 * ExecutionException wrapper.
	 */
	public static void author(String source) {
		try {
			Class<?> type = prepare(source, true, Kind.SERVER).get();
			Files.createDirectories(root().resolve("authored"));
			Files.writeString(root().resolve("authored").resolve(hash(source)), type.getName(),
				StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		} catch (Exception e) {
			Throwable cause = e;
			while (cause.getCause() != null) cause = cause.getCause();
			throw new IllegalArgumentException(cause.getMessage(), cause);
		}
	}

	/**
	 * Fails with an IOException inside the future when the source has no authored marker, because
	 * server code is never trusted remotely.
	 */
	public static CompletableFuture<Class<? extends DiscoveryBehavior>> load(String source) {
		return prepare(source, false, Kind.SERVER).thenApply(t -> t.asSubclass(DiscoveryBehavior.class));
	}

	/**
	 * Same flow as author, but rejects blank source up front and writes the marker under the world
	 * hash.
	 */
	public static void authorWorld(String source) {
		if (source == null || source.isBlank()) throw new IllegalArgumentException("A world rule needs source");
		CreationLimits.checkSource(source);
		try {
			Class<?> type = prepare(source, true, Kind.WORLD).get();
			Files.createDirectories(root().resolve("authored"));
			Files.writeString(root().resolve("authored").resolve(worldHash(source)), type.getName());
		} catch (Exception e) {
			Throwable cause = e;
			while (cause.getCause() != null) cause = cause.getCause();
			throw new IllegalArgumentException(cause.getMessage(), cause);
		}
	}

	public static CompletableFuture<Class<? extends WorldBehavior>> loadWorld(String source) {
		return prepare(source, false, Kind.WORLD).thenApply(t -> t.asSubclass(WorldBehavior.class));
	}

	/**
	 * Compiles the client half of a creation without executing it.
	 */
	public static void authorVisual(String source) {
		// Blank client source is accepted silently, since a creation may have no client half.
		if (source == null || source.isBlank()) return;
		CreationLimits.checkSource(source);
		try {
			Class<?> type = prepare(source, true, Kind.CLIENT).get();
			Files.createDirectories(root().resolve("authored"));
			Files.writeString(root().resolve("authored").resolve(visualHash(source)),
				type.getName());
		} catch (Exception e) {
			Throwable cause = e;
			while (cause.getCause() != null) cause = cause.getCause();
			throw new IllegalArgumentException("Client code: " + cause.getMessage(), cause);
		}
	}

	public static CompletableFuture<Class<? extends VisualBehavior>> loadVisual(String source) {
		return prepare(source, false, Kind.CLIENT).thenApply(t -> t.asSubclass(VisualBehavior.class));
	}

	/**
	 * Compiles or reuses the client class, then hands its jar and the full compiler class path to
	 * VisualProbe. deadline is a System.nanoTime value; the wait is its remaining time in whole
	 * milliseconds, at least 1, so 2.5 ms left waits 2 ms and an already passed deadline still
	 * waits 1 ms instead of passing zero or a negative timeout.
	 */
	public static com.google.gson.JsonObject previewVisual(
			dev.drasafen.core.Discovery discovery, Path directory, long deadline)
			throws Exception {
		String source = discovery.program().clientSource();
		String hash = visualHash(source);
		Class<? extends VisualBehavior> type = loadVisual(source).get(
			Math.max(1, java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(
				deadline - System.nanoTime())),
			java.util.concurrent.TimeUnit.MILLISECONDS);
		// The jar compile wrote for this hash; a class loaded from the in-memory cache does not
		// prove the file still exists, hence the check.
		Path artifact = root().resolve(REVISION).resolve(hash)
			.resolve("module-" + namespace() + ".jar");
		if (!Files.isRegularFile(artifact)) throw new IOException("Compiled visual artifact unavailable");
		var paths = new ArrayList<>(classpath());
		paths.add(artifact);
		return VisualProbe.capture(discovery, type.getName(), paths,
			directory, deadline);
	}

	/**
	 * Granting trust drops only failed futures so sources refused for lack of a marker are
	 * retried, while running or finished ones are kept; revoking clears everything so nothing
	 * compiled under trust stays cached.
	 */
	public static synchronized void trustRemote(boolean trusted) {
		if (trusted == remoteTrusted) return;
		remoteTrusted = trusted;
		if (trusted) CLASSES.values().removeIf(CompletableFuture::isCompletedExceptionally);
		else CLASSES.clear();
	}

	/**
	 * Returns the cached future unless authoring locally after a failed attempt, so author retries
	 * a failure while load keeps returning it; a pending future is shared too. The trust decision
	 * is captured now, not when the task runs.
	 */
	private static synchronized CompletableFuture<Class<?>> prepare(String source, boolean locallyAuthored, Kind kind) {
		CreationLimits.checkSource(source);
		String key = digest(source, kind);
		CompletableFuture<Class<?>> known = CLASSES.get(key);
		if (known != null && (!locallyAuthored || !known.isCompletedExceptionally())) return known;
		boolean trusted = locallyAuthored || (kind != Kind.SERVER && remoteTrusted);
		CompletableFuture<Class<?>> future = CompletableFuture.supplyAsync(() -> {
			try {
				// Untrusted sources need the marker file named by this kind's hash, which only the
				// author methods write.
				if (!trusted && !Files.isRegularFile(root().resolve("authored").resolve(key)))
					throw new IOException("Java source was not authored on this installation. Use /ic revise to author it locally.");
				return compile(source, key, kind);
			} catch (Exception e) { throw new CompletionException(e); }
		}, WORKER);
		// After inserting, the least recently used futures are evicted until at most 128 remain.
		CLASSES.put(key, future);
		while (CLASSES.size() > 128) CLASSES.remove(CLASSES.keySet().iterator().next());
		return future;
	}

	private static Path root() {
		return FabricLoader.getInstance().getConfigDir().resolve("drasafen-java");
	}
	/**
	 * Used only in jar file names and the compile log line.
	 */
	private static String namespace() {
		return "official";
	}

	/**
	 * Turns the code source URL of a loaded class into the jar or directory it came from.
	 */
	private static Path location(Class<?> type) throws Exception {
		return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	private static final Object CLASSPATH_LOCK = new Object();

	/**
	 * Builds the compiler class path once and keeps it.
	 */
	private static List<Path> classpath() throws Exception {
		// The lock makes concurrent first callers wait for one build instead of each scanning and
		// downloading.
		synchronized (CLASSPATH_LOCK) {
		if (classpath != null) return classpath;
		var paths = new java.util.LinkedHashSet<Path>();
		var inputs = new java.util.LinkedHashSet<Path>();
		// Order of insertion is kept, so entries from the JVM class path come first and win when
		// the same class appears in several places.
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
			if (!path.isBlank()) paths.add(Path.of(path).toAbsolutePath());
		// Launcher class path failures are only logged; the build continues with what it has.
		try { for (Path p : FabricLauncherBase.getLauncher().getClassPath())
			if (Files.exists(p)) paths.add(p.toAbsolutePath()); }
		catch (Throwable e) { LOG.warn("Launcher class path unavailable: {}", e.toString()); }
		Path libraries = FabricLoader.getInstance().getGameDir().resolve("libraries");
		// Only dedicated servers add the game library jars listed by CompilerLibraries.
		if (FabricLoader.getInstance().getEnvironmentType() == net.fabricmc.api.EnvType.SERVER)
			for (Path path : CompilerLibraries.jars(libraries)) paths.add(path.toAbsolutePath());
		for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
			// The game, the JVM and the loader are skipped here; the game jar is added below from
			// the location of Entity.
			if (Set.of("minecraft", "java", "fabricloader").contains(mod.getMetadata().getId())) continue;
			for (Path path : mod.getRootPaths()) {
				// Roots on the default file system are used as they are; roots inside a jar file
				// system are reduced to the outer jar.
				if (path.getFileSystem().equals(FileSystems.getDefault())) inputs.add(path);
				else if (path.toUri().getScheme().equals("jar")) {
					// For a URI such as jar:file:/mods/a.jar!/ the text between the four-character
					// jar: prefix and !/ is file:/mods/a.jar; split must exceed 4 so that text is
					// not empty, and malformed URIs are skipped.
					String uri = path.toUri().toString(); int split = uri.indexOf("!/");
					if (split > 4) try { inputs.add(Path.of(URI.create(uri.substring(4, split)))); }
						catch (RuntimeException ignored) {}
				}
			}
		}
		Path game = location(Entity.class), self = location(JavaPrograms.class);
		// The game and this mod's own location are always included so compiled code sees Minecraft
		// and the runtime API interfaces.
		inputs.add(game); inputs.add(self); inputs.removeIf(p -> !Files.exists(p));
		paths.addAll(inputs); paths.removeIf(p -> !Files.exists(p));
		Path cache = root().resolve(REVISION);
		Files.createDirectories(cache);
		// Dedicated servers compile against a downloaded vanilla client jar.
		if (FabricLoader.getInstance().getEnvironmentType()
			== net.fabricmc.api.EnvType.SERVER)
			paths.add(clientArchive(cache));
		// Stored as an immutable list so later callers share one snapshot.
		classpath = List.copyOf(paths);
		return classpath;
		}
	}

	private static final Logger LOG = org.slf4j.LoggerFactory.getLogger("DrasaFen");

	private static final String CLIENT_VERSION = "26.3";

	/**
	 * Authors a fixed server probe that touches chat, Brigadier, JOML and particle classes, and a
	 * client probe that touches Minecraft, returning one ok or FAILED line for each. Both go
	 * through the normal author path, so they leave authored markers and cached jars like any
	 * other source.
	 */
	public static String selfTest() {
		String server = """
			import dev.drasafen.runtime.*;
			import net.minecraft.core.particles.DustParticleOptions;
			import net.minecraft.network.chat.Component;
			import com.mojang.brigadier.Message;
			import org.joml.Vector3f;
			public class Behavior implements DiscoveryBehavior {
			    public boolean onEvent(BehaviorContext c) throws Exception { Message message=Component.literal("compiler library probe");return message.getString()!=null && new Vector3f().lengthSquared()==0 && new DustParticleOptions(0xff8033,1f)!=null; }
			}
			""";
		String client = """
			import dev.drasafen.runtime.*;
			import net.minecraft.client.Minecraft;
			public class Visual implements VisualBehavior {
			    public void onEvent(VisualContext c) throws Exception { if(Minecraft.getInstance()==null)return; }
			}
			""";
		StringBuilder report = new StringBuilder();
		try { author(server); report.append("server code with JOML and Brigadier: ok"); }
		catch (Exception e) { report.append("server code with JOML and Brigadier: FAILED ")
			.append(e.getMessage()); }
		report.append("\n");
		try { authorVisual(client); report.append("client code with Minecraft: ok"); }
		catch (Exception e) { report.append("client code with Minecraft: FAILED ")
			.append(e.getMessage()); }
		return report.toString();
	}

	/**
	 * Queued on the compile worker, so a compile submitted later waits for the class path instead
	 * of building it in parallel.
	 */
	public static void warm() {
		WORKER.execute(() -> {
			try {
				long t = System.nanoTime();
				classpath();
				LOG.info("Compiler class path ready in {} ms", (System.nanoTime() - t) / 1_000_000);
			} catch (Exception e) {
				LOG.warn("Compiler class path not ready: {}", e.toString());
			}
		});
	}

	/**
	 * Downloads the client jar only when it is missing: the version manifest gives the per-version
	 * document, which gives the jar location and its SHA-1. The download goes to a temporary file
	 * that is moved into place only after the status and SHA-1 match, so a partial or corrupt file
	 * is never left under the final name.
	 */
	private static Path clientArchive(Path cache) throws Exception {
		Path official = cache.resolve("client-" + CLIENT_VERSION + "-" + namespace() + ".jar");
		java.net.http.HttpClient http = java.net.http.HttpClient.newBuilder()
			.followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
			.connectTimeout(Duration.ofSeconds(20)).build();
		if (!Files.exists(official)) {
			var manifest = com.google.gson.JsonParser.parseString(http.send(
				java.net.http.HttpRequest.newBuilder(URI.create(
					"https://piston-meta.mojang.com/mc/game/version_manifest_v2.json")).build(),
				java.net.http.HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
			String versionUrl = null;
			// If the id appears more than once, the last match wins.
			for (var value : manifest.getAsJsonArray("versions"))
				if (value.getAsJsonObject().get("id").getAsString().equals(CLIENT_VERSION))
					versionUrl = value.getAsJsonObject().get("url").getAsString();
			if (versionUrl == null) throw new IOException("Mojang has no version " + CLIENT_VERSION);
			var client = com.google.gson.JsonParser.parseString(http.send(
				java.net.http.HttpRequest.newBuilder(URI.create(versionUrl)).build(),
				java.net.http.HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject()
				.getAsJsonObject("downloads").getAsJsonObject("client");
			Path download = cache.resolve("client-download.tmp");
			var response = http.send(java.net.http.HttpRequest.newBuilder(
				URI.create(client.get("url").getAsString())).timeout(Duration.ofMinutes(5)).build(),
				java.net.http.HttpResponse.BodyHandlers.ofFile(download));
			if (response.statusCode() != 200) throw new IOException("client download HTTP "
				+ response.statusCode());
			var digest = java.security.MessageDigest.getInstance("SHA-1");
			try (var in = Files.newInputStream(download)) {
				byte[] buffer = new byte[65536]; int n;
				while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
			}
			String sha1 = java.util.HexFormat.of().formatHex(digest.digest());
			if (!sha1.equalsIgnoreCase(client.get("sha1").getAsString())) {
				Files.deleteIfExists(download);
				throw new IOException("client jar checksum mismatch");
			}
			Files.move(download, official, StandardCopyOption.REPLACE_EXISTING);
		}
		// Runs on every call, so a cached jar is checked against a fixed SHA-256 as well as a
		// fresh download.
		verifyClientArchive(official);
		// Extracting vanilla references is optional; a failure is logged and the jar is still
		// returned.
		try { VanillaReferences.capture(official, FabricLoader.getInstance().getConfigDir()); }
		catch (IOException | RuntimeException e) {
			LOG.warn("Vanilla style references unavailable; using drawing rules only: {}",
				e.toString());
		}
		return official;
	}

	/**
	 * Streams the file in 64 KiB chunks, so the whole jar is never held in memory.
	 */
	private static void verifyClientArchive(Path archive) throws Exception {
		var digest = java.security.MessageDigest.getInstance("SHA-256");
		try (var in = Files.newInputStream(archive)) {
			byte[] buffer = new byte[65536]; int n;
			while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
		}
		if (!java.util.HexFormat.of().formatHex(digest.digest()).equals(
			"4508d006323f24fa02876310c192d739af56516eb259000ac50f0909a68c9a2d"))
			throw new IOException("Minecraft " + CLIENT_VERSION + " client archive checksum mismatch");
	}

	/**
	 * Writes an identity TinyV2 mapping of every net.minecraft and com.mojang
	 * class, field and method found in the compiler class path jars. The output
	 * is cached beside the compiler artifacts.
	 */
	public static synchronized Path mappingsFile() throws IOException {
		// Built once per cache directory; an existing file is returned without checking that it
		// matches the current class path.
		Path output = root().resolve(REVISION).resolve("native-api.tiny");
		if (Files.isRegularFile(output)) return output;
		try {
			// Header of the TinyV2 format naming two namespaces; every row maps a name to itself.
			var rows = new StringBuilder("tiny\t2\t0\tnamed\tofficial\n");
			var seen = new HashSet<String>();
			for (Path path : classpath()) {
				if (!Files.isRegularFile(path)) continue;
				if (!path.toString().endsWith(".jar")) continue;
				try (var jar = new java.util.jar.JarFile(path.toFile())) {
					var entries = jar.entries();
					while (entries.hasMoreElements()) {
						var entry = entries.nextElement();
						String name = entry.getName();
						if (name.endsWith(".class")
							&& (name.startsWith("net/minecraft/") || name.startsWith("com/mojang/"))
							&& seen.add(name)) {
							try (var in = jar.getInputStream(entry)) {
								new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
									public void visit(int version, int access, String owner,
											String signature, String parent, String[] interfaces) {
										// Class row: internal name written for both namespaces.
										rows.append("c\t").append(owner).append('\t').append(owner)
											.append('\n');
									}

									public org.objectweb.asm.FieldVisitor visitField(int access,
											String name, String desc, String signature, Object value) {
										// Field and method rows are tab-indented under their class
										// row, with descriptor, then the same name twice.
										rows.append("\tf\t").append(desc).append('\t').append(name)
											.append('\t').append(name).append('\n');
										return null;
									}

									public org.objectweb.asm.MethodVisitor visitMethod(int access,
											String name, String desc, String signature, String[] exceptions) {
										rows.append("\tm\t").append(desc).append('\t').append(name)
											.append('\t').append(name).append('\n');
										return null;
									}
								}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG
									| ClassReader.SKIP_FRAMES);
							}
						}
					}
				}
			}
			Files.createDirectories(output.getParent());
			// Written to a temporary file in the same directory and moved atomically, so readers
			// see either no file or a complete one; the finally only deletes a leftover when the
			// move failed.
			Path temp = Files.createTempFile(output.getParent(), "native-api-", ".tmp");
			try {
				Files.writeString(temp, rows);
				Files.move(temp, output, StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
			} finally { Files.deleteIfExists(temp); }
			return output;
		} catch (Exception failure) {
			throw new IOException("Cannot index Minecraft " + CLIENT_VERSION + " API", failure);
		}
	}

	public static void release() {
	}

	/**
	 * A jar already on disk for this hash was written from instrumented bytes, so it is loaded
	 * without compiling or instrumenting again. Otherwise the source is written with a prepended
	 * package line, compiled with javac, checked, instrumented, loaded, and only then saved as the
	 * cached jar.
	 */
	private static Class<?> compile(String source, String hash, Kind kind) throws Exception {
		boolean visual = kind == Kind.CLIENT;
		long started = System.nanoTime();
		// Each hash gets its own package, so classes from different sources never share a name.
		String pkg = "dev.drasafen.generated.g" + hash;
		Path directory = root().resolve(REVISION).resolve(hash);
		Files.createDirectories(directory);
		Path compiled = directory.resolve("module-" + namespace() + ".jar");
		if (Files.isRegularFile(compiled)) {
			var cached = new HashMap<String, byte[]>();
			try (var jar = new java.util.jar.JarFile(compiled.toFile())) {
				var entries = jar.entries();
				while (entries.hasMoreElements()) {
					var entry = entries.nextElement();
					if (!entry.getName().endsWith(".class"))
						continue;
					try (var in = jar.getInputStream(entry)) {
						// Entry names such as dev/x/Behavior.class become the internal name
						// dev/x/Behavior, the form loadClasses looks up.
						cached.put(entry.getName().replace(".class", ""), in.readAllBytes());
					}
				}
			}
			return loadClasses(cached, pkg, kind);
		}
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null) throw new IOException("A Java 25 runtime with jdk.compiler is required");
		List<Path> cp = classpath();
		Path sourceFile = directory.resolve(kind.type + ".java"), output = directory.resolve("named");
		Files.createDirectories(output);
		// The prepended package line shifts every source line down by one.
		Files.writeString(sourceFile, "package " + pkg + ";\n" + source);
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		try (StandardJavaFileManager files = compiler.getStandardFileManager(diagnostics,
				Locale.ROOT, StandardCharsets.UTF_8)) {
			// Targets the Java 25 API, disables annotation processors and writes classes under the
			// named directory.
			List<String> options = List.of("--release", "25", "-proc:none", "-encoding", "UTF-8",
				"-classpath", cp.stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator)),
				"-d", output.toString());
			if (!Boolean.TRUE.equals(compiler.getTask(null, files, diagnostics, options, null,
				files.getJavaFileObjects(sourceFile)).call())) {
				String errors = diagnostics.getDiagnostics().stream().filter(d -> d.getKind() == Diagnostic.Kind.ERROR)
					.limit(5).map(d -> "line " + (d.getLineNumber() - 1) + ": "
						+ d.getMessage(Locale.ROOT)).collect(Collectors.joining("\n"));
				throw new IOException("Java compilation failed:\n" + errors);
			}
		}
		Map<String, byte[]> classes = new HashMap<>();
		try (Stream<Path> files = Files.walk(output)) {
			for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
				byte[] bytes = Files.readAllBytes(file);
				String name = new ClassReader(bytes).getClassName();
				// Rejects any class outside the assigned package, including ones a source declares
				// through its own package.
				if (!name.startsWith(pkg.replace('.', '/') + "/"))
					throw new IOException("Source must define " + kind.type + " in its assigned package");
				// Adds budget checks and the host capability filter.
				classes.put(name, instrument(bytes, visual));
			}
		}
		// Loaded before the jar is written, so a source whose class cannot be defined or does not
		// implement the expected interface leaves no cached jar and is compiled again next time.
		Class<?> result = loadClasses(classes, pkg, kind);
		Path temp = directory.resolve("module.tmp.jar");
		writeJar(temp, classes);
		// The jar is assembled under a temporary name and moved into place, so a partly written
		// file is never taken as a cache hit.
		Files.move(temp, compiled, StandardCopyOption.REPLACE_EXISTING);
		DrasaFen.LOGGER.info("{} module compiled: {} (runtime namespace {}, {}ms)",
			kind == Kind.CLIENT ? "Client" : kind == Kind.WORLD ? "World" : "Server",
			hash.substring(0, 12), namespace(),
			(System.nanoTime() - started) / 1_000_000);
		return result;
	}

	/**
	 * Keys are internal names; each becomes a .class entry, in map order.
	 */
	private static void writeJar(Path path, Map<String, byte[]> classes) throws IOException {
		try (var jar = new java.util.jar.JarOutputStream(Files.newOutputStream(path))) {
			for (var entry : classes.entrySet()) {
				jar.putNextEntry(new java.util.jar.JarEntry(entry.getKey() + ".class"));
				jar.write(entry.getValue());
				jar.closeEntry();
			}
		}
	}

	/**
	 * A fresh loader per call keeps each source's classes separate; lookups go to this class's
	 * loader first and reach findClass only for names it cannot supply, which holds for the
	 * per-hash package. asSubclass throws when the class does not implement the kind's interface.
	 */
	private static Class<?> loadClasses(Map<String, byte[]> classes, String pkg, Kind kind) throws Exception {
		ClassLoader loader = new ClassLoader(JavaPrograms.class.getClassLoader()) {
			@Override protected Class<?> findClass(String name) throws ClassNotFoundException {
				byte[] bytes = classes.get(name.replace('.', '/'));
				if (bytes == null) throw new ClassNotFoundException(name);
				return defineClass(name, bytes, 0, bytes.length);
			}
		};
		return switch (kind) {
			case SERVER -> loader.loadClass(pkg + ".Behavior").asSubclass(DiscoveryBehavior.class);
			case CLIENT -> loader.loadClass(pkg + ".Visual").asSubclass(VisualBehavior.class);
			case WORLD -> loader.loadClass(pkg + ".Rule").asSubclass(WorldBehavior.class);
		};
	}

	private record ApiMember(String name, String signature) {}
	private record ClassApi(String header, List<String> parents, List<ApiMember> members) {}

	/**
	 * Filled by classApi up to 256 entries; after that new lookups are computed each time and not
	 * stored.
	 */
	private static final Map<String, ClassApi> API_CACHE =
		new java.util.concurrent.ConcurrentHashMap<>();

	/** Lists the public and protected API of a class and its parents. */
	public static String describe(String className) { return describe(className, List.of()); }

	/**
	 * Same, keeping only members whose names contain one of the queries.
	 */
	public static String describe(String className, List<String> queries) {
		// Names are limited to letters, digits, dots, underscores and dollar signs, 1 to 160
		// characters.
		if (!className.matches("[a-zA-Z0-9_.$]{1,160}")) return "Use a Java class name.";
		try {
			List<String> filters = ApiReferenceText.queries(queries);
			var text = new StringBuilder();
			var pending = new ArrayDeque<String>();
			var visited = new HashSet<String>();
			pending.add(className);
			// Walks the class and then its parents breadth-first, inspecting at most 32 distinct
			// types; a repeated parent is skipped.
			while (!pending.isEmpty() && visited.size() < 32) {
				String current = pending.removeFirst();
				if (!visited.add(current)) continue;
				ClassApi api = classApi(current);
				if (api == null) {
					// Only a missing requested class ends the search; missing parents are skipped
					// silently.
					if (current.equals(className)) return "Class not found in Minecraft "
						+ CLIENT_VERSION + " official names: " + className
						+ ApiReferenceText.missingHostClassHint(className);
					continue;
				}
				text.append(api.header());
				for (ApiMember member : api.members()) {
					// Constructors are listed only for the requested class, since parent
					// constructors cannot be called on it.
					if (!current.equals(className) && member.name().equals("<init>")) continue;
					if (!filters.isEmpty() && !filters.stream().anyMatch(
						query -> member.name().toLowerCase(Locale.ROOT).contains(query))) continue;
					text.append(member.signature()).append('\n');
				}
				pending.addAll(api.parents());
			}
			// Passed to ApiReferenceText.completeLines with a 16,000 limit.
			return ApiReferenceText.completeLines(text.toString(), 16_000);
		} catch (Exception e) { return "Could not inspect class: " + e.getClass().getSimpleName(); }
	}

	/**
	 * Falls back to the mapped member list for client classes that are not
	 * found on the compiler class path.
	 */
	private static ClassApi clientApiFromMappings(String className) {
		// Used only after the class path search fails, and only for client classes; rows are name
		// and signature pairs, and no parents are returned.
		if (!className.startsWith("net.minecraft.client.")) return null;
		var rows = dev.drasafen.patch.GamePatches.mappedMembers(className);
		if (rows == null) return null;
		var members = new ArrayList<ApiMember>();
		for (String[] row : rows) members.add(new ApiMember(row[0], row[1]));
		return new ClassApi(className + " (client class; this dedicated server lists it from "
			+ "the mappings: all named members with exact types, private ones too, but not its "
			+ "parent classes. Look up the parent model or renderer class separately.)\n", List.of(),
			List.copyOf(members));
	}

	private static ClassApi classApi(String className) throws Exception {
		ClassApi cached = API_CACHE.get(className);
		if (cached != null) return cached;
		String entry = className.replace('.', '/') + ".class";
		byte[] bytes = null;
		// Searches class path entries in order and takes the first directory or jar that holds the
		// class file.
		for (Path p : classpath()) {
			if (Files.isDirectory(p)) {
				Path f = p.resolve(entry);
				if (Files.isRegularFile(f)) { bytes = Files.readAllBytes(f); break; }
			} else try (var jar = new java.util.jar.JarFile(p.toFile())) {
				var found = jar.getJarEntry(entry);
				if (found == null) continue;
				try (var in = jar.getInputStream(found)) { bytes = in.readAllBytes(); }
				break;
			}
		}
		if (bytes == null) return clientApiFromMappings(className);
		var header = new StringBuilder(); var parents = new ArrayList<String>(); var members = new ArrayList<ApiMember>();
		new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
			@Override public void visit(int v, int access, String name, String signature, String parent, String[] interfaces) {
				// The header names the class and its superclass, empty when there is none, plus
				// any generic signature.
				header.append(name.replace('/', '.')).append(" extends ").append(parent == null ? "" : parent.replace('/', '.')).append('\n');
				if (signature != null) header.append("generic signature ").append(signature).append('\n');
				// java.lang.Object is left out of the parents so describe does not list it for
				// every type, while interfaces are always queued.
				if (parent != null && !parent.equals("java/lang/Object")) parents.add(parent.replace('/', '.'));
				if (interfaces != null) for (String i : interfaces) parents.add(i.replace('/', '.'));
			}
			@Override public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
				// Only public and protected members are kept; fields are shown with an optional
				// static prefix and their Java type.
				if ((access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) != 0) members.add(new ApiMember(name,
					((access & Opcodes.ACC_STATIC) != 0 ? "static " : "")
						+ Type.getType(desc).getClassName() + " " + name
						+ (signature == null ? "" : " [generic " + signature + "]")));
				return null;
			}
			@Override public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				// Methods carry protected or public, optional static, the return type and
				// parameter types converted from the descriptor.
				if ((access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) != 0) members.add(new ApiMember(name,
					((access & Opcodes.ACC_PROTECTED) != 0 ? "protected " : "public ")
						+ ((access & Opcodes.ACC_STATIC) != 0 ? "static " : "")
						+ Type.getReturnType(desc).getClassName() + " " + name + "("
						+ Arrays.stream(Type.getArgumentTypes(desc)).map(Type::getClassName)
							.collect(Collectors.joining(", ")) + ")"
						+ (signature == null ? "" : " [generic " + signature + "]")));
				return null;
			}
		}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		ClassApi result = new ClassApi(header.toString(), List.copyOf(parents), List.copyOf(members));
		if (API_CACHE.size() < 256) API_CACHE.put(className, result);
		return result;
	}

	/** Core data types that game code may use; ScriptProgram.checked stays closed. */
	private static boolean readableData(String owner, String method) {
		// Nested types are judged by their outer class, so Discovery$X is treated like Discovery.
		String type = owner.contains("$") ? owner.substring(0, owner.indexOf('$')) : owner;
		return Set.of(
			"dev/drasafen/core/Discovery",
			"dev/drasafen/core/VisualDesign",
			"dev/drasafen/core/ItemTraits",
			"dev/drasafen/core/BlockTraits",
			"dev/drasafen/core/EquipmentStats",
			"dev/drasafen/core/ScriptProgram")
			.contains(type) && !(type.equals("dev/drasafen/core/ScriptProgram")
				&& method.equals("checked"));
	}

	/**
	 * Throws for any owner on the denied lists, stopping instrumentation and so the whole compile.
	 * Client access under net/minecraft/client is allowed only for visual code; System allows only
	 * arraycopy, currentTimeMillis and nanoTime; java/lang/invoke allows only the lambda and
	 * string concatenation bootstraps; the mod's core and runtime packages allow only the listed
	 * data and API types.
	 */
	private static void allowed(String owner, String method, boolean visual) {
		// File, network, reflection, bytecode, loader and host patch access is denied.
		boolean denied = owner.startsWith("java/io/") || owner.startsWith("java/nio/file/")
			|| owner.startsWith("dev/drasafen/patch/")
			|| owner.startsWith("net/bytebuddy/")
			|| owner.startsWith("java/net/") || owner.startsWith("java/lang/reflect/")
			|| owner.startsWith("javax/") || owner.startsWith("sun/") || owner.startsWith("jdk/")
			|| owner.startsWith("net/fabricmc/loader/")
			|| (!visual && owner.startsWith("net/minecraft/client/"));
		// Concurrency, processes, threads, class loading and timers are denied as well.
		denied |= owner.startsWith("java/util/concurrent/");
		denied |= owner.startsWith("java/lang/ProcessHandle") || owner.startsWith("java/util/prefs/")
			|| owner.equals("java/util/logging/FileHandler");
		denied |= Set.of("java/lang/Runtime", "java/lang/ProcessBuilder", "java/lang/Thread",
			"java/lang/ClassLoader", "java/lang/Class", "java/util/Timer")
			.contains(owner);
		denied |= owner.equals("java/lang/System")
			&& !Set.of("arraycopy", "currentTimeMillis", "nanoTime").contains(method);
		denied |= owner.startsWith("java/lang/invoke/")
			&& !Set.of("java/lang/invoke/LambdaMetafactory", "java/lang/invoke/StringConcatFactory")
			.contains(owner);
		denied |= owner.startsWith("dev/drasafen/core/") && !readableData(owner, method);
		denied |= owner.startsWith("dev/drasafen/runtime/")
			&& !Set.of("dev/drasafen/runtime/BehaviorContext",
				"dev/drasafen/runtime/Panel", "dev/drasafen/runtime/Panel$Widget",
				"dev/drasafen/runtime/DiscoveryBehavior",
				"dev/drasafen/runtime/VisualBehavior",
				"dev/drasafen/runtime/VisualContext", "dev/drasafen/runtime/VisualCanvas",
				"dev/drasafen/runtime/WorldBehavior",
				"dev/drasafen/runtime/WorldContext",
				"dev/drasafen/runtime/Access")
				.contains(owner);
		if (denied) throw new IllegalArgumentException("Game code cannot use host capability "
			+ owner.replace('/', '.'));
	}

	/**
	 * Rewrites every method so it calls RuntimeBudget.check on entry and before each jump or
	 * switch, which makes every loop iteration pass a check, and runs allowed on every method,
	 * field, type and bootstrap reference. The inserted call takes and returns nothing, so the
	 * original stack map frames still fit; COMPUTE_MAXS recomputes the stack and local limits.
	 */
	private static byte[] instrument(byte[] bytes, boolean visual) {
		ClassReader reader = new ClassReader(bytes);
		ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		reader.accept(new ClassVisitor(Opcodes.ASM9, out) {
			@Override public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				// Native and synchronized methods are rejected outright rather than instrumented.
				if ((access & (Opcodes.ACC_NATIVE | Opcodes.ACC_SYNCHRONIZED)) != 0)
					throw new IllegalArgumentException("Native and synchronized methods are not game callbacks");
				return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, signature, exceptions)) {
					void guard() { super.visitMethodInsn(Opcodes.INVOKESTATIC, "dev/drasafen/runtime/RuntimeBudget", "check", "()V", false); }
					@Override public void visitCode() { super.visitCode(); guard(); }
					@Override public void visitJumpInsn(int op, Label target) { guard(); super.visitJumpInsn(op, target); }
					@Override public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) { guard(); super.visitTableSwitchInsn(min, max, dflt, labels); }
					@Override public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) { guard(); super.visitLookupSwitchInsn(dflt, keys, labels); }
					@Override public void visitMethodInsn(int opcode, String owner, String method, String descriptor, boolean itf) {
						allowed(owner, method, visual); super.visitMethodInsn(opcode, owner, method, descriptor, itf);
					}
					@Override public void visitFieldInsn(int opcode, String owner, String field, String descriptor) {
						allowed(owner, field, visual); super.visitFieldInsn(opcode, owner, field, descriptor);
					}
					@Override public void visitTypeInsn(int opcode, String type) {
						// Creating a Class array is allowed even though Class itself is denied;
						// every other type instruction is checked.
						if (opcode != Opcodes.ANEWARRAY || !type.equals("java/lang/Class"))
							allowed(type, "", visual); super.visitTypeInsn(opcode, type);
					}
					@Override public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrap, Object... arguments) {
						// Both the bootstrap method and any method handles among its arguments are
						// checked, so a lambda cannot reach a denied method indirectly.
						allowed(bootstrap.getOwner(), bootstrap.getName(), visual);
						for (Object a : arguments) if (a instanceof Handle h)
							allowed(h.getOwner(), h.getName(), visual);
						super.visitInvokeDynamicInsn(name, descriptor, bootstrap, arguments);
					}
					@Override public void visitInsn(int opcode) {
						// synchronized blocks compile to MONITORENTER, so rejecting it blocks
						// locks that the method flag check cannot see.
						if (opcode == Opcodes.MONITORENTER)
							throw new IllegalArgumentException("Locks are not allowed inside game callbacks");
						super.visitInsn(opcode);
					}
				};
			}
		}, 0);
		return out.toByteArray();
	}

	private JavaPrograms() {}
}
