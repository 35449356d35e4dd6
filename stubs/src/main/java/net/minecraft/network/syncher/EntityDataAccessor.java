// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {}
