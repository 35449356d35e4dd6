// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

/** Which criteria of one advancement a player has met; done when all are. */
public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> met = new LinkedHashSet<>();

    public AdvancementProgress(Set<String> criteria) { this.criteria = Set.copyOf(criteria); }

    /**
     * Needs every criterion; Minecraft's requirements may allow alternatives.
     */
    public boolean isDone() { return !criteria.isEmpty() && met.containsAll(criteria); }
    public boolean grantProgress(String criterion) { return criteria.contains(criterion) && met.add(criterion); }
    public Iterable<String> getCompletedCriteria() { return Set.copyOf(met); }
}
