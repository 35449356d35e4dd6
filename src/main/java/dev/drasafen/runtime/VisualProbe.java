/*
 * Previews a module's visual callbacks by running them in a separate worker JVM and drawing the
 * recorded geometry into a PNG sheet. The parent-side capture launches this same class's main with
 * the implementation class and the proposal directory. It waits for a bounded time and accepts
 * probe.json only if its definition hash matches. In the worker, main runs on_init, replays
 * on_tick and calls on_model for each view and sample time, while a Mesh records quads and counts
 * every non-drawing call. Each snapshot goes through render and triangle into a three-column
 * sheet. The WORKERS semaphore allows at most two workers at once across the parent process.
 */
package dev.drasafen.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.client.HeldFrames;
import dev.drasafen.core.Discovery;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Runs a module's visual callbacks in a separate worker process against synthetic hosts and
 * renders the recorded geometry into a software preview sheet. Camera/GUI/HUD/sound/text calls are
 * counted, not drawn. The resulting PNG is a software model/item projection, not a native
 * first-person, world or hand screenshot.
 */
public final class VisualProbe {
  /**
   * Copied into every report built by report, whether the probe was observed or left unverified.
   */
  public static final String SCOPE =
      "Executed client Java on_init/on_tick/on_model with synthetic hosts, empty stack/server state "
          + "and no world/player/entity. Software geometry views with authored whole-model pose and held-frame correction. Not native screenshots, gameplay, FPS, real hand placement, HUD or subjective/in-world "
          + "sound verification. Registered PCM is captured separately. Context-dependent branches "
          + "remain unverified.";

  /**
   * W by H is each tile's drawing area; PH adds a 54-pixel label band below it, and Y is the top
   * banner height. For 7 samples the sheet is 3×224 = 672 wide and 3×278 + 40 = 874 tall.
   */
  private static final int W = 224, H = 224, Y = 40, PH = 278;
  /**
   * tryAcquire never waits, so a third concurrent capture returns an unverified report at once.
   */
  private static final Semaphore WORKERS = new Semaphore(2);

  private VisualProbe() {}

  /**
   * Returns either the worker's parsed probe.json or an "unverified" report with a reason, and
   * throws only on an identity mismatch, I/O failure or interruption. The worker slot is released
   * on every path once it has been acquired.
   */
  public static JsonObject capture(
      Discovery discovery,
      String implementationClass,
      List<Path> classpath,
      Path proposalDirectory,
      long emergencyDeadlineNanos)
      throws Exception {
    Files.createDirectories(proposalDirectory);
    // The absolute form matters because the same path is passed to the child as an argument, its
    // working directory and user.home.
    proposalDirectory = proposalDirectory.toAbsolutePath();
    var out = proposalDirectory.resolve("probe.json");
    var png = proposalDirectory.resolve("probe.png");
    // Stale outputs are removed first, so a failed worker cannot leave an earlier probe.json that
    // would be read as the current result.
    Files.deleteIfExists(out);
    Files.deleteIfExists(png);
    var definitionJson = Discovery.JSON.toJson(discovery);
    var identity = Discovery.hash(definitionJson);
    Files.writeString(proposalDirectory.resolve("definition.json"), definitionJson);
    var unavailable = report(identity, "unverified");
    long remainingMs = TimeUnit.NANOSECONDS.toMillis(emergencyDeadlineNanos - System.nanoTime());
    // Keeps 15 s in reserve before the emergency deadline and caps the worker at 15 s. With 25 s
    // left the timeout is 10 s, with 40 s left it is 15 s, and with 12 s left it is −3, which
    // returns unverified.
    long timeoutMs = Math.min(15_000L, remainingMs - 15_000L);
    if (timeoutMs <= 0) {
      unavailable.addProperty("reason", "No preview budget remaining; reserved time for review/delivery.");
      return unavailable;
    }
    if (!WORKERS.tryAcquire()) {
      unavailable.addProperty("reason", "Visual probe workers busy; creation delivery remains available.");
      return unavailable;
    }
    Process process = null;
    try {
      // The insertion-ordered set drops duplicate classpath entries while keeping their order.
      var cp = new LinkedHashSet<String>();
      for (var path : classpath) cp.add(path.toAbsolutePath().toString());
      // Launches the same Java installation that runs the parent.
      var java =
          Path.of(
              System.getProperty("java.home"),
              "bin",
              System.getProperty("os.name").startsWith("Windows") ? "java.exe" : "java");
      // The heap is capped at 256 MB and AWT runs headless so the worker can draw with no display.
      var command =
          List.of(
              java.toString(),
              "-Xmx256m",
              "-Djava.awt.headless=true",
              "-Duser.home=" + proposalDirectory,
              "-cp",
              String.join(File.pathSeparator, cp),
              VisualProbe.class.getName(),
              implementationClass,
              proposalDirectory.toString());
      // stdout and stderr are merged into worker.log inside the proposal directory.
      var builder =
          new ProcessBuilder(command)
              .directory(proposalDirectory.toFile())
              .redirectErrorStream(true)
              .redirectOutput(proposalDirectory.resolve("worker.log").toFile());
      var clean = builder.environment();
      // Every environment variable is removed except the six names listed.
      clean.keySet().removeIf(name -> !Set.of("PATH", "SystemRoot", "WINDIR", "TMPDIR", "TEMP", "TMP").contains(name));
      process = builder.start();
      // On timeout the early return leaves the process running, and the finally block kills it.
      if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
        unavailable.addProperty("reason", "Visual worker exceeded its bounded time allowance.");
        return unavailable;
      }
      // A result is accepted only after a zero exit code and a regular probe.json of at most 256
      // KiB.
      if (process.exitValue() != 0 || !Files.isRegularFile(out) || Files.size(out) > 256 * 1024) {
        unavailable.addProperty("reason", "Visual worker could not observe this module in the synthetic host.");
        return unavailable;
      }
      var value = JsonParser.parseString(Files.readString(out)).getAsJsonObject();
      // A mismatch throws instead of returning unverified, so output for a different definition is
      // never returned as this one's.
      if (!identity.equals(value.get("definition_sha256").getAsString())) {
        throw new IOException("Visual probe identity mismatch");
      }
      return value;
    } finally {
      // The process is killed only if it is still alive, with up to one second to wait for it to
      // exit.
      if (process != null && process.isAlive()) {
        process.destroyForcibly();
        process.waitFor(1, TimeUnit.SECONDS);
      }
      WORKERS.release();
    }
  }

  /**
   * Builds the common report skeleton; runtime_acceptance is always false here.
   */
  private static JsonObject report(String identity, String status) {
    var out = new JsonObject();
    out.addProperty("kind", "isolated_visual_execution");
    out.addProperty("status", status);
    out.addProperty("definition_sha256", identity);
    out.addProperty("runtime_acceptance", false);
    out.addProperty("scope", SCOPE);
    return out;
  }

  /**
   * azimuth is in degrees and becomes the Y rotation of the preview camera in render.
   */
  private record View(String family, String perspective, double azimuth) {}
  private record Texture(int width, int height, int[] argb) {}
  /**
   * The corners p are in a, b, c, d order; u0..v1 is the UV rectangle, and color both tints the
   * texel and supplies alpha.
   */
  private record Quad(
      String texture, Vec3[] p, float u0, float v0, float u1, float v1, int color, boolean emissive) {}

  /**
   * Implements the canvas for one view. Textures persist across all frames of that view, while
   * quads, pose and counters are reset per frame. Only quad and pose calls count toward the 4096
   * cap; every other canvas call just increments nonGeometry.
   */
  private static final class Mesh implements VisualCanvas {
    final AudioProbe audio;
    String callback = "";
    final Map<String, Texture> textures = new LinkedHashMap<>();
    final List<Quad> quads = new ArrayList<>();
    Matrix4f pose = new Matrix4f();
    Matrix4f correction = new Matrix4f();
    int operations;
    int nonGeometry;
    double azimuth;

    Mesh(AudioProbe audio) {
      this.audio = audio;
    }

    /**
     * Keeps textures, correction and callback, so a texture defined in on_init remains usable in
     * later ticks and on_model.
     */
    void clearFrame() {
      quads.clear();
      pose.identity();
      operations = nonGeometry = 0;
    }

    /**
     * Creates the per-sample snapshot. It copies the quad list and the pose values, but not
     * operations; the caller sets correction and azimuth afterwards.
     */
    Mesh copy() {
      var copy = new Mesh(audio);
      copy.textures.putAll(textures);
      copy.quads.addAll(quads);
      copy.pose.set(pose);
      copy.nonGeometry = nonGeometry;
      return copy;
    }

    private void count() {
      // The 4097th counted call in one frame throws, and the exception surfaces as the callback's
      // error.
      if (++operations > 4096) {
        throw new IllegalArgumentException("Visual frame exceeds 4096 primitives");
      }
    }

    @Override
    public void texture(String id, int width, int height, int[] argb) {
      // IDs are 1–48 characters of lowercase letters, digits and _/.-, without "..". Sizes are
      // 1–128 per side, and argb must hold exactly width × height pixels.
      if (id == null
          || !id.matches("[a-z0-9_/.-]{1,48}")
          || id.contains("..")
          || width < 1
          || height < 1
          || width > 128
          || height > 128
          || argb == null
          || argb.length != width * height) {
        throw new IllegalArgumentException("Invalid texture");
      }
      // A repeated ID is silently ignored, so the first definition wins.
      if (textures.containsKey(id)) return;
      // At most 16 distinct textures per view; the pixel array is cloned so later caller changes
      // don't alter it.
      if (textures.size() >= 16) throw new IllegalArgumentException("Module texture limit reached");
      textures.put(id, new Texture(width, height, argb.clone()));
    }

    @Override
    public void quad(
        String texture,
        Vec3 a,
        Vec3 b,
        Vec3 c,
        Vec3 d,
        float u0,
        float v0,
        float u1,
        float v1,
        int argb,
        boolean emissive) {
      // Counted before validation, so quads that are later dropped still use up the frame's
      // budget.
      count();
      // The validation in texture never stores the empty ID, so "" finds no texture and triangle
      // treats it as untextured white.
      if (texture == null) texture = "";
      if (!texture.isEmpty() && !textures.containsKey(texture)) {
        throw new IllegalArgumentException("Unknown local texture: " + texture);
      }
      for (var point : new Vec3[] {a, b, c, d}) {
        // A NaN or infinite coordinate makes lengthSqr non-finite, which catches both cases with
        // one test.
        if (point == null || !Double.isFinite(point.lengthSqr())) {
          throw new IllegalArgumentException("Non-finite geometry");
        }
      }
      // A NaN or infinity in any UV component makes the sum non-finite.
      if (!Float.isFinite(u0 + v0 + u1 + v1)) {
        throw new IllegalArgumentException("Non-finite UV");
      }
      // Fully transparent quads (alpha byte 0) are dropped, not stored.
      if (argb >>> 24 == 0) return;
      // The quad is dropped only when both triangles a-b-c and a-c-d have near-zero area (squared
      // cross length below 1e-16).
      if (b.subtract(a).cross(c.subtract(a)).lengthSqr() < 1e-16
          && c.subtract(a).cross(d.subtract(a)).lengthSqr() < 1e-16) {
        return;
      }
      quads.add(new Quad(texture, new Vec3[] {a, b, c, d}, u0, v0, u1, v1, argb, emissive));
    }

    @Override public void billboard(
        String texture,
        Vec3 center,
        float width,
        float height,
        float rotation,
        int argb,
        boolean emissive) {
      nonGeometry++;
    }

    @Override
    public void pose(int part, Vec3 t, Vec3 r, Vec3 s) {
      // Pose calls share the primitive budget with quads.
      count();
      if (part < -1
          || part > 63
          || !Double.isFinite(t.lengthSqr() + r.lengthSqr() + s.lengthSqr())) {
        throw new IllegalArgumentException("Invalid part pose");
      }
      // Only the whole-model pose (part -1) is applied geometrically; numbered parts are only counted.
      if (part == -1) {
        // Each whole-model pose replaces the previous one instead of composing with it: translate,
        // then rotate X, Y, Z in degrees, then scale.
        pose.identity()
            .translate((float) t.x, (float) t.y, (float) t.z)
            .rotateX((float) Math.toRadians(r.x))
            .rotateY((float) Math.toRadians(r.y))
            .rotateZ((float) Math.toRadians(r.z))
            .scale((float) s.x, (float) s.y, (float) s.z);
      } else {
        nonGeometry++;
      }
    }

    @Override public void text(String text, int x, int y, int argb) { nonGeometry++; }
    @Override public void rect(int x, int y, int width, int height, int argb) { nonGeometry++; }
    @Override public void line(Vec3 a, Vec3 b, float width, int argb) { nonGeometry++; }
    @Override public void image(String texture, int x, int y, int width, int height, int argb) { nonGeometry++; }

    @Override public void camera(float yaw, float pitch, float roll) { nonGeometry++; }
    @Override public void screen(String title, boolean open) { nonGeometry++; }

    @Override public void defineSound(String local, int sampleRate, float[] mono) {
      nonGeometry++;
      // Passes the current callback name so the audio probe can attribute sounds to on_init,
      // on_tick or on_model.
      audio.define(local, sampleRate, mono, callback);
    }

    @Override public void playSound(String local, Vec3 position, float volume, float pitch) {
      nonGeometry++;
      audio.play(local, callback);
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) throw new IllegalArgumentException("Expected instrumented class and output directory");
    var directory = Path.of(args[1]);
    var definitionJson = Files.readString(directory.resolve("definition.json"));
    // The game's version detection and bootstrap run before any game classes such as ItemStack are
    // used in the callback contexts.
    SharedConstants.tryDetectVersion();
    Bootstrap.bootStrap();
    var discovery = Discovery.JSON.fromJson(definitionJson, Discovery.class);
    // Fails if the named class is not a VisualBehavior, which makes the worker exit non-zero.
    var type = Class.forName(args[0]).asSubclass(VisualBehavior.class);
    var views = new ArrayList<View>();
    views.add(new View("inventory", "gui", 35.0));
    views.add(new View("item", "ground", 215.0));
    // Robot and block families get three views, and every other family gets six. At three sample
    // times each, that gives 9 or 18 tiles.
    if (discovery.family().equals("robot")) {
      views.add(new View("entity", "entity", 35.0));
    } else if (discovery.family().equals("block")) {
      views.add(new View("block", "block", 35.0));
    } else {
      // Software projections of the two first-person and two third-person hand views; not real
      // in-hand placement.
      views.add(new View("held", "first_person_right_hand", 35.0));
      views.add(new View("held", "first_person_left_hand", 215.0));
      views.add(new View("held", "third_person_right_hand", 90.0));
      views.add(new View("held", "third_person_left_hand", 270.0));
    }
    var samples = new ArrayList<Sample>();
    var audio = new AudioProbe();
    // Each view gets a fresh Mesh, behavior instance and local tag, while one AudioProbe is shared
    // across all views.
    for (var view : views) {
      var mesh = new Mesh(audio);
      VisualBehavior behavior = null;
      var local = new CompoundTag();
      String initError = "";
      try {
        // Each callback is wrapped in a begin/end budget pair; init gets a larger first limit than
        // tick or model calls.
        RuntimeBudget.begin(500_000_000L, 100_000L);
        behavior = type.getDeclaredConstructor().newInstance();
        behavior.onEvent(context(discovery, view, "on_init", 0.0, mesh, local));
      } catch (Throwable error) {
        initError = error(error);
      } finally {
        RuntimeBudget.end();
      }
      // Starting at −0.05 makes the first tick land on 0.0. Sample 0 replays one tick, sample 0.5
      // ten more up to 0.5, and sample 1 ten more, for 21 ticks in total. The 1e-5 slack absorbs
      // rounding as 0.05 is added repeatedly.
      double tickTime = -0.05;
      String tickError = "";
      // Replay fixed 0.05 s ticks up to each sample time, keeping the local state between samples.
      for (double time : new double[] {0, .5, 1}) {
        // Once init or any tick has failed, no further ticks run for this view, but on_model still
        // runs as long as init succeeded.
        if (initError.isEmpty() && tickError.isEmpty()) {
          while (tickTime + .05 <= time + 1.0e-5) {
            tickTime += .05;
            // Geometry drawn during ticks is discarded; only on_model output is sampled.
            mesh.clearFrame();
            try {
              RuntimeBudget.begin(100_000_000L, 50_000L);
              behavior.onEvent(context(discovery, view, "on_tick", tickTime, mesh, local));
            } catch (Throwable error) {
              tickError = error(error);
              break;
            } finally {
              RuntimeBudget.end();
            }
          }
        }
        mesh.clearFrame();
        String error = initError;
        if (error.isEmpty()) {
          try {
            RuntimeBudget.begin(100_000_000L, 50_000L);
            behavior.onEvent(context(discovery, view, "on_model", time, mesh, local));
          } catch (Throwable throwable) {
            error = error(throwable);
            // Partial geometry from a failed on_model is cleared, so the tile shows nothing and
            // the outcome records the error.
            mesh.clearFrame();
          } finally {
            RuntimeBudget.end();
          }
        }
        var observation = new JsonObject();
        observation.addProperty("model_role", view.family);
        observation.addProperty("model_view", view.perspective);
        observation.addProperty("time_seconds", time);
        // Any error takes precedence; otherwise the outcome depends only on whether any quad
        // survived filtering.
        observation.addProperty("outcome", !error.isEmpty() ? "unverified_context_or_callback_error" : mesh.quads.isEmpty() ? "no_custom_geometry_observed" : "geometry_observed");
        observation.addProperty("quads", mesh.quads.size());
        if (!error.isEmpty()) observation.addProperty("detail", error);
        if (!tickError.isEmpty()) observation.addProperty("tick_context_unverified", tickError);
        observation.addProperty("non_geometry_calls", mesh.nonGeometry);
        // The snapshot is needed because this Mesh is reused for the view's next sample time.
        var sample = mesh.copy();
        sample.azimuth = view.azimuth;
        // Held-frame correction applies only to held views whose discovery has held art; other
        // views keep the identity correction.
        if (view.family.equals("held") && discovery.art() != null && discovery.art().held() != null) {
          sample.correction = HeldFrames.correction(
              discovery.shape(), discovery.art().held());
        }
        samples.add(new Sample(view.perspective + " @ " + time + "s", sample, observation));
      }
    }
    var out = report(Discovery.hash(definitionJson), "observed");
    var observations = new JsonArray();
    // The row count is the ceiling of samples/3, e.g. 9 samples give 3 rows.
    var sheet = new BufferedImage(W * 3, PH * ((samples.size() + 2) / 3) + Y, BufferedImage.TYPE_INT_RGB);
    var g = sheet.createGraphics();
    g.setColor(new Color(0x151A20));
    g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
    g.setFont(new Font("Dialog", Font.PLAIN, 11));
    g.setColor(Color.WHITE);
    g.drawString("EXECUTED JAVA / SYNTHETIC HOSTS / SOFTWARE VIEWS — NOT NATIVE GAMEPLAY", 8, 18);
    for (int i = 0; i < samples.size(); i++) {
      var sample = samples.get(i);
      observations.add(sample.observation);
      // Tiles fill left to right: column i % 3, row i / 3, below the banner.
      g.drawImage(render(sample), W * (i % 3), Y + PH * (i / 3), null);
    }
    g.dispose();
    out.add("observations", observations);
    ImageIO.write(sheet, "png", directory.resolve("probe.png").toFile());
    var pngBytes = Files.readAllBytes(directory.resolve("probe.png"));
    // The hash is taken from the file bytes as written, so it matches the probe.png on disk.
    out.addProperty("png_sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pngBytes)));
    out.add("audio", audio.export(directory.resolve("audio")));
    // probe.json is written last, so its presence shows that the sheet and audio export completed.
    Files.writeString(directory.resolve("probe.json"), out.toString());
  }

  private record Sample(String label, Mesh mesh, JsonObject observation) {}

  /**
   * Sets mesh.callback before building the context, so sound calls during that callback are tagged
   * correctly. Only local carries state between calls; the other tags are fresh, the stack is
   * empty, and the action callback ignores everything.
   */
  private static VisualContext context(
      Discovery d,
      View view,
      String callback,
      double time,
      Mesh mesh,
      CompoundTag local) {
    mesh.callback = callback;
    return new VisualContext(
        callback,
        "",
        d,
        null,
        null,
        null,
        ItemStack.EMPTY,
        Vec3.ZERO,
        new CompoundTag(),
        local,
        new CompoundTag(),
        mesh,
        time,
        time,
        0.05,
        0,
        640,
        360,
        true,
        (action, payload) -> {},
        view.family,
        view.family,
        view.perspective);
  }

  private static String error(Throwable throwable) {
    while (throwable.getCause() != null) throwable = throwable.getCause();
    var text = throwable.getClass().getSimpleName() + ": " + Objects.toString(throwable.getMessage(), "");
    return text.substring(0, Math.min(220, text.length()));
  }

  /**
   * Orthographic preview with a fixed camera. Points go through the pose, then the held
   * correction, then azimuth about Y, then an 18° tilt about X. The projected bounding box is then
   * fitted into the 224-pixel square.
   */
  private static BufferedImage render(Sample sample) {
    var mesh = sample.mesh;
    var image = new BufferedImage(W, PH, BufferedImage.TYPE_INT_RGB);
    var g = image.createGraphics();
    g.setColor(new Color(0x202832));
    g.fillRect(0, 0, W, PH);
    var m =
        new Matrix4f()
            .rotateX((float) Math.toRadians(18))
            .rotateY((float) Math.toRadians(mesh.azimuth))
            .mul(mesh.correction)
            .mul(mesh.pose);
    var points = new ArrayList<Vector3f[]>();
    float minX = Float.POSITIVE_INFINITY, minY = minX, maxX = Float.NEGATIVE_INFINITY, maxY = maxX;
    for (var quad : mesh.quads) {
      var projected = new Vector3f[4];
      for (int i = 0; i < 4; i++) {
        var p = quad.p[i];
        projected[i] = m.transformPosition(new Vector3f((float) p.x, (float) p.y, (float) p.z));
        minX = Math.min(minX, projected[i].x);
        maxX = Math.max(maxX, projected[i].x);
        minY = Math.min(minY, projected[i].y);
        maxY = Math.max(maxY, projected[i].y);
      }
      points.add(projected);
    }
    float span = Math.max(maxX - minX, maxY - minY);
    // The larger side of the box maps to 196 pixels around the centre at 112. For a span of 0.5
    // the scale is 392, so a point 0.25 right of centre lands at x = 210. An empty or single-point
    // mesh falls back to a scale of 1.
    float scale = span > 1.0e-6f ? 196f / span : 1f;
    float ox = (minX + maxX) / 2f;
    float oy = (minY + maxY) / 2f;
    double[] depth = new double[W * H];
    // A larger z wins, so each pixel keeps the surface nearest the viewer along +z.
    Arrays.fill(depth, Double.NEGATIVE_INFINITY);
    for (int q = 0; q < points.size(); q++) {
      var quad = mesh.quads.get(q);
      var projected = points.get(q);
      var pts =
          new double[][] {
            {112.0 + (projected[0].x - ox) * scale, 112.0 - (projected[0].y - oy) * scale, projected[0].z},
            {112.0 + (projected[1].x - ox) * scale, 112.0 - (projected[1].y - oy) * scale, projected[1].z},
            {112.0 + (projected[2].x - ox) * scale, 112.0 - (projected[2].y - oy) * scale, projected[2].z},
            {112.0 + (projected[3].x - ox) * scale, 112.0 - (projected[3].y - oy) * scale, projected[3].z},
          };
      // UV corners in quad vertex order.
      var uvs =
          new double[][] {
            {quad.u0, quad.v1}, {quad.u0, quad.v0}, {quad.u1, quad.v0}, {quad.u1, quad.v1},
          };
      var n = new Vector3f(projected[1]).sub(projected[0]).cross(new Vector3f(projected[2]).sub(projected[0]));
      // Emissive quads are fully lit; others range from 0.55 to 1.0 by |cos| between the face
      // normal and a fixed light direction. A face with a degenerate projected normal gets 0.7.
      double light = quad.emissive ? 1.0 : n.lengthSquared() > 1.0e-12 ? 0.55 + 0.45 * Math.abs(n.normalize().dot(new Vector3f(0.3f, .7f, .6f).normalize())) : .7;
      // The quad is split into triangles 0-1-2 and 0-2-3, matching the corner order used for the
      // UVs.
      triangle(image, depth, pts, uvs, 0, 1, 2, quad, mesh.textures, light);
      triangle(image, depth, pts, uvs, 0, 2, 3, quad, mesh.textures, light);
    }
    g.setFont(new Font("Dialog", Font.PLAIN, 10));
    g.setColor(Color.WHITE);
    // Labels go in the band below the H-pixel drawing area: sample label, outcome and, when
    // geometry exists, the quad count and fitted span.
    g.drawString(sample.label, 6, H + 15);
    g.drawString(sample.observation.get("outcome").getAsString(), 6, H + 29);
    if (!points.isEmpty()) {
      g.drawString(String.format(Locale.ROOT, "%d quads; auto-fit span %.3f blocks", points.size(), span), 6, H + 43);
    }
    g.dispose();
    return image;
  }

  /**
   * Rasterizes one triangle with barycentric weights at pixel centres. Dividing by the signed area
   * makes the weights positive inside for either winding, so no back-face culling occurs.
   * Nearest-texel sampling, a depth test and alpha blending follow.
   */
  private static void triangle(
      BufferedImage image,
      double[] depth,
      double[][] p,
      double[][] uvs,
      int ia,
      int ib,
      int ic,
      Quad quad,
      Map<String, Texture> textures,
      double light) {
    var a = p[ia];
    var b = p[ib];
    var c = p[ic];
    double area = (b[1] - c[1]) * (a[0] - c[0]) + (c[0] - b[0]) * (a[1] - c[1]);
    // Triangles collapsed to a line or point on screen are skipped before division by the area.
    if (Math.abs(area) < 1.0e-8) return;
    int minX = Math.max(0, (int) Math.floor(Math.min(a[0], Math.min(b[0], c[0]))));
    int maxX = Math.min(W - 1, (int) Math.ceil(Math.max(a[0], Math.max(b[0], c[0]))));
    int minY = Math.max(0, (int) Math.floor(Math.min(a[1], Math.min(b[1], c[1]))));
    int maxY = Math.min(W - 1, (int) Math.ceil(Math.max(a[1], Math.max(b[1], c[1]))));
    var texture = textures.get(quad.texture);
    for (int y = minY; y <= maxY; y++) {
      for (int x = minX; x <= maxX; x++) {
        double w0 = ((b[1] - c[1]) * (x + .5 - c[0]) + (c[0] - b[0]) * (y + .5 - c[1])) / area;
        double w1 = ((c[1] - a[1]) * (x + .5 - c[0]) + (a[0] - c[0]) * (y + .5 - c[1])) / area;
        double w2 = 1 - w0 - w1;
        // Pixels exactly on an edge (weight 0) are kept, so the two halves of a quad meet without
        // a gap.
        if (w0 < 0 || w1 < 0 || w2 < 0) continue;
        double z = w0 * a[2] + w1 * b[2] + w2 * c[2];
        int index = y * W + x;
        // Depth is also written for partly transparent pixels, so a farther surface drawn later is
        // rejected there.
        if (z <= depth[index]) continue;
        // Without a texture the texel is opaque white, so colour and alpha come from the quad
        // colour alone.
        int texel = 0xffffffff;
        if (texture != null) {
          double u = w0 * uvs[ia][0] + w1 * uvs[ib][0] + w2 * uvs[ic][0];
          double v = w0 * uvs[ia][1] + w1 * uvs[ib][1] + w2 * uvs[ic][1];
          // UVs are scaled to texel indices and clamped, so values outside 0–1 repeat the edge
          // texels.
          int tx = Math.clamp((int) (u * texture.width), 0, texture.width - 1);
          int ty = Math.clamp((int) (v * texture.height), 0, texture.height - 1);
          texel = texture.argb[ty * texture.width + tx];
        }
        // Texel alpha 255 with quad alpha 128 gives a coverage of about 0.50.
        double coverage = ((texel >>> 24) / 255.0) * ((quad.color >>> 24) / 255.0);
        if (coverage <= 0) continue;
        int old = image.getRGB(x, y);
        int result = 0xff000000;
        for (int shift : new int[] {16, 8, 0}) {
          // Per channel: texel × tint / 255 × light × coverage, plus the old value × (1 −
          // coverage). Texel 200, tint 255, light 1, coverage 0.5 over old 40 gives 100 + 20 =
          // 120.
          int value = (int) (((texel >> shift) & 255) * ((quad.color >> shift) & 255) / 255.0 * light * coverage + ((old >> shift) & 255) * (1.0 - coverage));
          result |= Math.clamp(value, 0, 255) << shift;
        }
        image.setRGB(x, y, result);
        depth[index] = z;
      }
    }
  }
}
