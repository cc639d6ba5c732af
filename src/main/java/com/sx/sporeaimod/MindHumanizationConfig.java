/*
 * Defines the server-tunable numbers for the humanization process in a "Humanization" config
 * section, and exposes them through static getters. register must run on the builder before any
 * getter is used, since every value field stays null until then. current() bundles six of the
 * values into the rules' Tuning record, and the reshape costs and duration are read separately.
 */
package com.sx.sporeaimod;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class MindHumanizationConfig {
    /**
     * Assigned only by register; reading any of these before that throws a NullPointerException.
     */
    public static ModConfigSpec.IntValue CONVERSATIONS, INTERVAL_SECONDS, NUTRIENT_COST, DURATION_SECONDS;
    public static ModConfigSpec.IntValue RETURN_NUTRIENT_COST, RESTORE_NUTRIENT_COST, RESHAPE_DURATION_SECONDS;
    public static ModConfigSpec.DoubleValue TRAVEL_BLOCKS;
    public static ModConfigSpec.BooleanValue REQUIRE_CRISIS;
    private MindHumanizationConfig() {}
    public static void register(ModConfigSpec.Builder builder) {
        builder.push("Humanization");
        // A range of 0 to 1000 is enforced by the spec; 0 disables the conversation milestone.
        CONVERSATIONS = builder.comment("Completed conversations needed. 0 skips this milestone for testing.").defineInRange("humanizationConversations", 2, 0, 1000);
        // Seconds are turned into ticks elsewhere by multiplying by 20, so the default of 1200
        // seconds equals 24000 ticks.
        INTERVAL_SECONDS = builder.comment("Minimum server-play seconds between conversations. 0 permits rapid testing.").defineInRange("humanizationConversationIntervalSeconds", 1200, 0, 86400);
        TRAVEL_BLOCKS = builder.comment("Normal shared walking distance. Teleports do not count; 0 skips for testing.").defineInRange("humanizationTravelBlocks", 256.0, 0.0, 1_000_000.0);
        REQUIRE_CRISIS = builder.comment("Require a verified shared hostile encounter. Disable to skip for testing.").define("humanizationRequireCrisis", true);
        NUTRIENT_COST = builder.comment("Nutrients charged once on successful voluntary humanization. 0 is free.").defineInRange("humanizationNutrientCost", 1000, 0, 1_000_000);
        DURATION_SECONDS = builder.comment("Safe companionship seconds needed after consent. 0 completes on the next valid server tick.").defineInRange("humanizationDurationSeconds", 60, 0, 3600);
        RETURN_NUTRIENT_COST = builder.comment("Nutrients charged when an unlocked humanoid returns to primal form. Interrupted reshaping is free.").defineInRange("humanizationReturnNutrientCost", 300, 0, 1_000_000);
        RESTORE_NUTRIENT_COST = builder.comment("Nutrients charged when an unlocked primal body reconstructs its humanoid form. Milestones are not repeated.").defineInRange("humanizationRestoreNutrientCost", 500, 0, 1_000_000);
        RESHAPE_DURATION_SECONDS = builder.comment("Safe seconds required for repeat primal/humanoid reshaping. 0 completes on the next valid server tick.").defineInRange("humanizationReshapeDurationSeconds", 10, 0, 3600);
        // Closes the section so that definitions added later are not nested under Humanization.
        builder.pop();
    }
    /**
     * Builds a fresh Tuning from the live config values on each call, so edits take effect at the
     * next request or tick.
     */
    public static MindHumanizationRules.Tuning current() {
        return new MindHumanizationRules.Tuning(CONVERSATIONS.get(), INTERVAL_SECONDS.get(), TRAVEL_BLOCKS.get(), REQUIRE_CRISIS.get(), NUTRIENT_COST.get(), DURATION_SECONDS.get());
    }
    public static int returnNutrientCost() { return RETURN_NUTRIENT_COST.get(); }
    public static int restoreNutrientCost() { return RESTORE_NUTRIENT_COST.get(); }
    public static int reshapeDurationSeconds() { return RESHAPE_DURATION_SECONDS.get(); }
}
