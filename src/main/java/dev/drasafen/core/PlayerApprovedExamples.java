/*
 * Picks a stored reference design when a request matches certain keywords, and returns ready-made
 * prompt text about it, or nothing when no keyword matches. ids() decides the match, and
 * forRequest() turns a non-empty match into fixed text.
 */
package dev.drasafen.core;

import java.util.List;
import java.util.Locale;

/**
 * Context-matched positive reference retrieval. These are user-praised prior
 * catalog designs, not universal quality labels and not an independent proof
 * of correctness.
 */
final class PlayerApprovedExamples {
  static List<String> ids(String request) {
    // Lower-casing with Locale.ROOT keeps matching independent of the default locale.
    String plain = request.toLowerCase(Locale.ROOT);
    // The first pattern requires whole English words, because of the word boundaries. The second
    // matches Cyrillic stems anywhere in the text, so longer word forms also match. Either match
    // yields the single reference ID.
    return plain.matches("(?s).*\\b(gun|weapon|rifle|shotgun|shark|launcher|firearm|pistol|cannon)\\b.*")
        || plain.matches("(?si).*(пушк|оруж|дробов|пистолет|винтов|акул).*")
        ? List.of("shark-gun-player-approved-26.3") : List.of();
  }

  static String forRequest(String request) {
    // Returns an empty string, not null, when nothing matches, so callers can concatenate the
    // result directly. The non-empty text ends with a newline.
    return ids(request).isEmpty() ? "" :
        "PLAYER-APPROVED POSITIVE REFERENCE: Shark Gun, Minecraft26.3, discovery072e4eb78ae5967b5c6f524f63b483ba4eb0ca28a39b6b3effaf52226f5593f2. " +
        "The player explicitly praised its textures, presentation, mechanics, loading/reload and sound on2026-11-15. " +
        "Full frozen evidence is in evals/player-approved/shark-gun-26.3. This is a user's positive evaluation, not independent proof of every edge case.\n" +
        "Transferable construction: recognizable creature/tool silhouette; a projectile with its own identity instead of a flying inventory gun; real ammo and alternate-fire cost, useful reload/empty feedback; short alternate shot variants plus quiet native material/creature layers at actual muzzle and bite impact. " +
        "Audio: two .24-.26s shot variants, .18s bite, .32s reload, .09s empty cue; custom and native layers serve one mechanism. Retain separate inventory/held/projectile roles and readable control/ammunition feedback. " +
        "Learn the coherence of form, action and sound. Do NOT add fish, teeth, aquatic powers, these exact controls or a magazine to unrelated requests. Respect the requested scope and wish tier.\n";
  }

  /**
   * Holds static helpers only; no instances are created.
   */
  private PlayerApprovedExamples() {}
}
