// Stand-in for Minecraft 1.21.1: net.minecraft.world.food.FoodData, a player's food and saturation levels.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

}
