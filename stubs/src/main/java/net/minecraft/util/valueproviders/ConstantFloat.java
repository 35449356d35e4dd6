// Stand-in for Minecraft's ConstantFloat, written for this mod's calls; not the real thing.
package net.minecraft.util.valueproviders;

public final class ConstantFloat {
    private final float value;

    private ConstantFloat(float value) { this.value = value; }
    public static ConstantFloat of(float value) { return new ConstantFloat(value); }
}
