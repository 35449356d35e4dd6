/*
 * Keeps the latest render record for each combination of target, model role and model view in a
 * static insertion-ordered map capped at 64 entries. record stamps each frame with an increasing
 * serial and evicts the oldest keys past the cap. latest returns the highest-serial entry for one
 * target, frames returns a copy, and clear empties the map without resetting the serial.
 */
package dev.drasafen.client;

import dev.drasafen.runtime.GeometryEvidence;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Bounded client-only evidence for the exact renderer that reached each native target. */
public final class ModelRenderReceipts {
    public record Frame(long serial, long worldTick, String target, String discoveryId,
            String appearanceKey, String modelRole, String visualRole, String modelView,
            String activeSourceHash, String callbackOutcome, int customPrimitives, int authoredParts,
            boolean fallbackDrawn, String fallbackKind, boolean sourceCopyDrawn, boolean velocityAligned,
            GeometryEvidence.Snapshot customGeometry, GeometryEvidence.Snapshot nativeGeometry,
            int customMinLight, int customMaxLight) {}

    private static final Map<String, Frame> FRAMES = new LinkedHashMap<>();
    /**
     * Never reset, so serials stay increasing across clear calls.
     */
    private static long serial;

    static void record(long worldTick, String target, String discoveryId, String appearanceKey,
            String modelRole, String visualRole, String modelView, String activeSourceHash,
            String callbackOutcome, int customPrimitives, int authoredParts, boolean fallbackDrawn,
            String fallbackKind, boolean sourceCopyDrawn, boolean velocityAligned,
            GeometryEvidence.Snapshot customGeometry, GeometryEvidence.Snapshot nativeGeometry,
            int customMinLight, int customMaxLight) {
        Frame frame = new Frame(++serial, worldTick, target, discoveryId, appearanceKey, modelRole,
                visualRole, modelView, activeSourceHash, callbackOutcome, customPrimitives,
                authoredParts, fallbackDrawn, fallbackKind, sourceCopyDrawn, velocityAligned,
                customGeometry, nativeGeometry, customMinLight, customMaxLight);
        // A target can hold several entries, one per role and view pair.
        String key = target + ":" + modelRole + ":" + modelView;
        // Removing first moves a re-recorded key to the newest position, because put on an
        // existing key would keep its old place and make it the next one evicted.
        FRAMES.remove(key);
        FRAMES.put(key, frame);
        while (FRAMES.size() > 64) FRAMES.remove(FRAMES.keySet().iterator().next());
    }

    public static Frame latest(String target) {
        Frame found = null;
        for (Frame frame : FRAMES.values()) {
            // Every entry is scanned because one target may have several keys; the highest serial
            // is the most recently recorded.
            if (frame.target().equals(target) && (found == null || frame.serial() > found.serial())) {
                found = frame;
            }
        }
        return found;
    }

    public static List<Frame> frames() {
        // Returns a snapshot, oldest first, that later record or clear calls do not change.
        return List.copyOf(FRAMES.values());
    }

    public static void clear() { FRAMES.clear(); }
    private ModelRenderReceipts() {}
}
