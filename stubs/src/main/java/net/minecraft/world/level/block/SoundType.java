// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.block;

/** The sounds of a block; only its name is kept here. */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType AMETHYST = new SoundType("amethyst");

    private final String name;

    public SoundType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
