// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T copy(T value) { return value; }
}
