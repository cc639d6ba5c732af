/*
 * Computes nutrient amounts for a calamity incubation: the growth budget, the total due at start,
 * whether a start is allowed, and the cost of growth or early birth. Negative inputs are clamped
 * to zero and products are capped at Integer.MAX_VALUE instead of wrapping.
 */
package com.sx.sporeaimod;

public final class CalamityIncubationRules {

    private CalamityIncubationRules() {
    }

    public static int cultivationBudget(int targetBiomass, int costPerBiomass) {
        return saturatedProduct(Math.max(0, targetBiomass), Math.max(0, costPerBiomass));
    }

    public static int totalRequiredAtStart(int startupCost, int targetBiomass, int costPerBiomass) {
        // Summed as long so startup cost plus an already capped budget cannot overflow; MAX_VALUE
        // plus 10 still returns MAX_VALUE.
        long total = (long) Math.max(0, startupCost) + cultivationBudget(targetBiomass, costPerBiomass);
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    public static boolean canStart(int available, int minimumNutrients, int startupCost, boolean activeWomb, boolean cooldownReady) {
        return !activeWomb && cooldownReady
                && Math.max(0, available) >= Math.max(Math.max(0, minimumNutrients), Math.max(0, startupCost));
    }

    public static int growthCost(int paidBiomass, int currentBiomass, int costPerBiomass) {
        // Only biomass beyond what is already paid is charged: paid 3, current 7, cost 5 gives 20,
        // and current below paid gives 0.
        return saturatedProduct(Math.max(0, currentBiomass - paidBiomass), Math.max(0, costPerBiomass));
    }

    public static int earlyBirthSettlement(int paidBiomass, int targetBiomass, int costPerBiomass) {
        return saturatedProduct(Math.max(0, targetBiomass - paidBiomass), Math.max(0, costPerBiomass));
    }

    private static int saturatedProduct(int left, int right) {
        return (int) Math.min(Integer.MAX_VALUE, (long) left * right);
    }
}
