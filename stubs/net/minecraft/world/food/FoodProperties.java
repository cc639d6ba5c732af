// Stand-in for Minecraft 1.21.1: net.minecraft.world.food.FoodProperties, the food value of an edible item (effects and conversion omitted).
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds) {
    public int eatDurationTicks() {
        return (int) (eatSeconds * 20.0F);
    }
}
