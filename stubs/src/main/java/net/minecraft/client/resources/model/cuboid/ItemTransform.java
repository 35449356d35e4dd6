// Stand-in for Minecraft's ItemTransform, written for this mod's calls; not the real thing.
// Rotation in degrees (x, y, z), translation, and scale.
package net.minecraft.client.resources.model.cuboid;

import org.joml.Vector3fc;

public record ItemTransform(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {}
