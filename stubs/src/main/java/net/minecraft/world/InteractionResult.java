// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world;

/** The outcome of a use: SUCCESS and CONSUME used it up, PASS lets the next handler try, FAIL stops. */
public final class InteractionResult {
    public static final InteractionResult SUCCESS = new InteractionResult("SUCCESS", true);
    public static final InteractionResult CONSUME = new InteractionResult("CONSUME", true);
    public static final InteractionResult FAIL = new InteractionResult("FAIL", false);
    public static final InteractionResult PASS = new InteractionResult("PASS", false);

    private final String name;
    private final boolean consumes;

    private InteractionResult(String name, boolean consumes) { this.name = name; this.consumes = consumes; }

    public boolean consumesAction() { return consumes; }
    @Override public String toString() { return name; }
}
