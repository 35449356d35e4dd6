// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.food;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Food level, saturation and exhaustion of a player. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5f;
    /**
     * This stub has no tick, so exhaustion is only saved and loaded and never drains saturation or
     * food, unlike Minecraft.
     */
    private float exhaustionLevel;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { foodLevel = level; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float saturation) { saturationLevel = saturation; }
    public boolean needsFood() { return foodLevel < 20; }
    public void eat(int nutrition, float saturation) {
        foodLevel = Math.clamp(foodLevel + nutrition, 0, 20);
        saturationLevel = Math.clamp(saturationLevel + saturation, 0f, foodLevel);
    }

    public void addAdditionalSaveData(ValueOutput output) {
        output.putInt("foodLevel", foodLevel);
        output.putFloat("foodSaturationLevel", saturationLevel);
        output.putFloat("foodExhaustionLevel", exhaustionLevel);
    }
    public void readAdditionalSaveData(ValueInput input) {
        foodLevel = input.getIntOr("foodLevel", 20);
        saturationLevel = input.getFloatOr("foodSaturationLevel", 5f);
        exhaustionLevel = input.getFloatOr("foodExhaustionLevel", 0f);
    }
}
