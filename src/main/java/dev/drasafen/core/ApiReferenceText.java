/*
 * Shapes API reference text shown to model authors. It holds the fixed host entry point text and a
 * hint for a missing host class. It also normalizes lookup queries and cuts text back to whole
 * lines with a marker showing something was cut. Its `Catalog` parses description text into class
 * sections: a header is an unindented line containing " extends ", and the lines after it are
 * members. The catalog remembers which headers and owner/member pairs were already emitted, so
 * repeated lookups only return new lines.
 */
package dev.drasafen.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** Shared text, truncation and member deduplication for API reference output. */
public final class ApiReferenceText {

    /**
     * It ends in a newline so it can be appended directly; parsing compares lines against its
     * stripped form so the marker is never stored as a member.
     */
    public static final String MORE = "(more members: lookup_java)\n";

    public static final String HOST_INDEX =
            "VERIFIED HOST ENTRY POINTS (fully qualified names; these signatures need no lookup):\n"
            + "dev.drasafen.core.Discovery is the immutable definition in c.discovery. Its instance getters include String id(), String name(), String family(), String readableName().\n"
            + "dev.drasafen.game.Stacks:\n"
            + "  public static net.minecraft.world.item.ItemStack create(dev.drasafen.core.Discovery)\n"
            + "  public static dev.drasafen.core.Discovery definition(net.minecraft.world.item.ItemStack)\n"
            + "dev.drasafen.game.ScriptRuntime:\n"
            + "  public static net.minecraft.nbt.CompoundTag state(net.minecraft.world.item.ItemStack)\n"
            + "  public static void state(net.minecraft.world.item.ItemStack, net.minecraft.nbt.CompoundTag)\n"
            + "dev.drasafen.runtime.BehaviorContext:\n"
            + "  public dev.drasafen.game.ScriptBodyEntity createBody(net.minecraft.world.phys.Vec3, net.minecraft.world.phys.Vec3)\n"
            + "  public dev.drasafen.game.ScriptBodyEntity createBody(java.lang.String, net.minecraft.world.phys.Vec3, net.minecraft.world.phys.Vec3)\n"
            + "  public dev.drasafen.game.ScriptBodyEntity createBody(java.lang.String, net.minecraft.world.phys.Vec3, net.minecraft.world.phys.Vec3, boolean)\n"
            + "  public dev.drasafen.game.RobotEntity createMob(net.minecraft.world.phys.Vec3)\n"
            + "  public void openProcessor(net.minecraft.network.chat.Component, int inputSlot, int outputSlot, String progressKey, int totalTicks, java.util.function.Predicate<net.minecraft.world.item.ItemStack> acceptedInput)\n"
            + "  public void openPanel(dev.drasafen.runtime.Panel panel)\n"
            + "  public void openBrowser(net.minecraft.network.chat.Component title, String httpsUrl)\n"
            + "  public void configureProcessor(int inputSlot, int outputSlot, net.minecraft.world.item.Item... acceptedInputs)\n"
            + "openProcessor is a persistent host's dedicated input/output/progress menu, with no fuel slot. Keep progressKey updated in c.state. For placed processors call configureProcessor to persist the matching hopper role/filter policy. openInventory is ordinary storage, not a processing-machine UI.\n"
            + "Stacks.definition returns null for a stack without a discovery. ScriptRuntime.state(stack) returns a copy; save edits with its state(stack, nbt) overload. The current host already exposes persisted c.state.\n"
            + "A class-not-found result means that exact class is not installed. Use these real entry points instead of spending turns guessing factory or registry class names; other real APIs remain available through lookup_java.\n";

    /**
     * Bounded guidance for a missing host-owned class: lists the real host entry
     * points when the class lies in the host's package, otherwise empty.
     */
    public static String missingHostClassHint(String className) {
        return className != null && className.startsWith("dev.drasafen.")
                ? "\nReal host entry points: dev.drasafen.core.Discovery; dev.drasafen.game.Stacks (create, definition); "
                + "dev.drasafen.game.ScriptRuntime (state); dev.drasafen.runtime.BehaviorContext "
                + "(createMob, createBody). Use their provided signatures; guessing factory aliases will not install new classes."
                : "";
    }

    /**
     * Normalizes a batch of names: drops nulls and blanks, strips, lowercases and
     * removes repeats. A null list yields an empty one.
     */
    public static List<String> queries(List<String> queries) {
        // Order of first appearance is kept; because distinct runs after stripping and
        // lowercasing, " Foo" and "foo" collapse into one entry.
        return queries == null ? List.of() : queries.stream()
                .filter(Objects::nonNull)
                .map(String::strip)
                .map(s -> s.toLowerCase(Locale.ROOT))
                .filter(s -> !s.isEmpty())
                .distinct()
                .toList();
    }

    /**
     * Cuts the text back to whole lines within the limit and appends the
     * more-members marker when anything was cut.
     */
    public static String completeLines(String text, int contentLimit) {
        // Text already within the limit is returned unchanged and gets no marker.
        if (contentLimit < 0) throw new IllegalArgumentException("Negative API reference budget");
        if (text.length() <= contentLimit) return text;
        // Finds the last newline at index contentLimit-1 or earlier, so the kept prefix is at most
        // contentLimit characters. For "ab\ncd\nef" with limit 5 this gives "ab\n" plus the
        // marker, and a limit of 0 leaves just the marker. The marker's length comes on top of the
        // limit.
        int end = text.lastIndexOf('\n', Math.max(-1, contentLimit - 1));
        return (end < 0 ? "" : text.substring(0, end + 1)) + MORE;
    }

    /**
     * Remembers which class headers and members were already shown, so later
     * descriptions only contain new lines.
     */
    public static final class Catalog {
        /**
         * Holds "header:" plus a header line for each shown header, and owner plus newline plus
         * member for each shown member.
         */
        private final Set<String> visible = new HashSet<>();

        public Catalog() {}

        /**
         * The seed text is only recorded, never returned, so its members count as already shown.
         */
        public Catalog(String alreadyVisible) {
            remember(alreadyVisible);
        }

        public String add(String description, int contentLimit) {
            return add(description, "", contentLimit);
        }

        public String add(String description, String priority, int contentLimit) {
            // Deduplicate on a staged copy; only the bounded result is remembered here.
            Catalog staged = new Catalog();
            staged.visible.addAll(visible);

            // Priority members are deduplicated first and recorded in the staged copy, so the
            // description's copies of them drop out. When the description adds other members under
            // the same class, `append` prints that header again before them.
            String first = staged.deduplicate(priority);
            staged.remember(first);
            String filtered = first + staged.deduplicate(description);
            String bounded = completeLines(filtered, contentLimit);
            // Deduplication drops marker lines, so the marker from an already-truncated
            // description is restored even when this cut removed nothing.
            if (description.endsWith(MORE) && !bounded.endsWith(MORE)) bounded += MORE;
            // Only lines that survived the limit are recorded, so members cut off here can still
            // appear in a later call.
            remember(bounded);
            return bounded;
        }

        /**
         * Lines before the first header are grouped under an empty owner with no header. Each
         * header flushes the previous section, and the final section is flushed after the loop.
         */
        private String deduplicate(String text) {
            StringBuilder out = new StringBuilder();
            String owner = "", header = "";
            ArrayList<String> members = new ArrayList<>();
            for (String line : text.split("\n")) {
                if (line.contains(" extends ") && !line.startsWith(" ")) {
                    append(out, owner, header, members);
                    members.clear();
                    header = line;
                    // The owner is the header text before " extends ", which is the part member
                    // keys are tied to.
                    owner = line.substring(0, line.indexOf(" extends "));
                } else if (!line.isBlank() && !line.equals(MORE.strip())) members.add(line);
            }
            append(out, owner, header, members);
            return out.toString();
        }

        /**
         * Only writes to `out`; recording what was shown happens later in `remember`. The local
         * set also drops a member repeated within the same section.
         */
        private void append(StringBuilder out, String owner, String header, List<String> members) {
            ArrayList<String> fresh = new ArrayList<>();
            HashSet<String> local = new HashSet<>();
            for (String member : members)
                if (!visible.contains(key(owner, member)) && local.add(member)) fresh.add(member);
            // A section is dropped when it has no new members and no header, or when its header
            // was already shown. A header that was never shown is still printed, even with no new
            // members beneath it.
            if (fresh.isEmpty() && (header.isEmpty() || visible.contains("header:" + header))) return;
            if (!header.isEmpty()) out.append(header).append('\n');
            for (String member : fresh) out.append(member).append('\n');
        }

        /**
         * Parses lines the same way as `deduplicate`, so the keys it stores match the ones
         * `append` later checks.
         */
        private void remember(String text) {
            String owner = "";
            for (String line : text.split("\n")) {
                if (line.contains(" extends ") && !line.startsWith(" ")) {
                    owner = line.substring(0, line.indexOf(" extends "));
                    visible.add("header:" + line);
                } else if (!line.isBlank() && !line.equals(MORE.strip())) visible.add(key(owner, line));
            }
        }

        private static String key(String owner, String member) {
            // A newline cannot occur inside a split line, so joining with one keeps different
            // owner/member pairs from producing the same key.
            return owner + '\n' + member;
        }
    }

    private ApiReferenceText() {}
}
