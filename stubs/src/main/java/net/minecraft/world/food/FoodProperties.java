// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.food;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
    /**
     * A missing nutrition reads as 0 here and a negative one is kept. Minecraft's codec requires a
     * non-negative nutrition.
     */
    public static final Codec<FoodProperties> CODEC = CompoundTag.CODEC.xmap(
            t -> new FoodProperties(t.getIntOr("nutrition", 0), t.getFloatOr("saturation", 0), t.getBooleanOr("can_always_eat", false)),
            f -> { CompoundTag t = new CompoundTag(); t.putInt("nutrition", f.nutrition); t.putFloat("saturation", f.saturation); t.putBoolean("can_always_eat", f.canAlwaysEat); return t; });

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;

        public Builder nutrition(int nutrition) { this.nutrition = nutrition; return this; }
        public Builder saturationModifier(float modifier) { this.saturationModifier = modifier; return this; }
        public Builder alwaysEdible() { this.canAlwaysEat = true; return this; }
        /** Saturation is nutrition x modifier x 2. */
        public FoodProperties build() { return new FoodProperties(nutrition, nutrition * saturationModifier * 2f, canAlwaysEat); }
    }
}
