/*
 * Declares the mod's configuration as one ModConfigSpec. The static block pushes one named section
 * at a time, defines each value with a comment, translation key, default and, for numbers, an
 * inclusive range, pops back to the top level, passes the builder to WarCoreRaidConfig.register
 * and MindHumanizationConfig.register, and builds SPEC last. The public static handles are read
 * elsewhere with get(); AIConfigScreen also sets the AI values and calls SPEC.save, treating an
 * IllegalStateException or NullPointerException from those calls as a config not loaded yet. Each
 * range is checked on its own; no value here is compared with another.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class HiveConfig {
    /**
     * Stored in the file by constant name through defineEnum, so renaming a constant means
     * existing entries no longer match it. AIConfigScreen cycles through the constants in this
     * order and treats AUTO and CUSTOM as the two presets with a user-supplied URL and model.
     */
    public enum AIProviderPreset { AUTO, CUSTOM, DEEPSEEK, ZHIPU_GLM, VOLCENGINE_DOUBAO, OPENAI, GOOGLE_GEMINI, ALIBABA_QWEN }

    /**
     * The sixteen constants carry the names of the game's sixteen chat colour codes, in the same
     * order.
     */
    public enum MindReplyColor {
        BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY,
        DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE
    }

    /**
     * Shared by the whole static block. Each push is matched by a pop before the next section
     * starts, so the two register calls and build receive it back at the top level.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Every public handle is static final and assigned exactly once in the static block; Java's
     * definite-assignment rule makes a declared handle without a matching define a compile error.
     * Handles are grouped here by value type, not by section.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_AI, ENABLE_MULTIPLAYER, LOCK_AFFECTION, AFFECTION_AFFECTS_SUMMON;
    public static final ModConfigSpec.BooleanValue ENABLE_SUMMON, AUTO_CREATE_PROTO, PROTO_HOSTILE_BELOW_THRESHOLD, PROTO_PROVOCATION_PURSUIT_ENABLED;
    public static final ModConfigSpec.BooleanValue MIND_GIRL_HOSTILE_BELOW_THRESHOLD, ENABLE_METAMORPHOSIS, ENABLE_SPORE_MOUNTS, ENABLE_MOUNT_SKILLS;
    public static final ModConfigSpec.BooleanValue HIDE_MOUNT_IN_FIRST_PERSON, ENABLE_WORLD_MIND_REBIRTH, ENABLE_PLAYER_DEATH_DROP_RECOVERY, ENABLE_HOME_PROTECTION;
    public static final ModConfigSpec.BooleanValue ENABLE_MIND_CONFLICT_SYSTEM, ENABLE_MIND_JEALOUSY, ENABLE_MIND_TERRITORIAL_CONFLICT;
    public static final ModConfigSpec.BooleanValue ENABLE_MIND_CONFLICT_DIALOGUE, ENABLE_HOSTILE_BORDER_DEFENSE;
    public static final ModConfigSpec.BooleanValue ENABLE_STRATEGIC_WAR_THEATER, ENABLE_BACKGROUND_WAR_SIMULATION, ENABLE_WAR_AI_STRATEGY;
    public static final ModConfigSpec.BooleanValue ENABLE_WAR_CAMPAIGN_ESCALATION, ENABLE_WAR_PHASE_REGRESSION, ENABLE_WAR_CALAMITIES, ENABLE_ADVANCED_WAR_UNIT_TIERS;

    /**
     * Integer values, each defined with defineInRange, so ModConfigSpec checks its inclusive
     * bounds against the file.
     */
    public static final ModConfigSpec.IntValue MEMORY_CONTEXT_LIMIT, INITIAL_AFFECTION, YANDERE_AFFECTION_THRESHOLD;
    public static final ModConfigSpec.IntValue INITIAL_INFECTION_POINTS, MAX_OVERDRAFT_POINTS, DEFAULT_UNIT_BASE_COST, COST_CALAMITY_BASE;
    public static final ModConfigSpec.IntValue CALAMITY_NUTRIENT_PER_BIOMASS, CALAMITY_WOMB_MINIMUM_NUTRIENTS, CALAMITY_COOLDOWN_MINUTES, WAR_CALAMITY_COOLDOWN_MINUTES;
    public static final ModConfigSpec.IntValue PROTO_PURSUIT_MAX_UNITS, PROTO_PURSUIT_INTERVAL_SECONDS;
    public static final ModConfigSpec.IntValue MIND_GIRL_FARM_RADIUS, MIND_GIRL_INVENTORY_MAX_PAGES, MAX_SIMULTANEOUS_HAND_CRANKS, UI_POS_X, UI_POS_Y;
    public static final ModConfigSpec.IntValue MAX_MIND_COUNT, MAX_REVIVE_COUNT, HOME_PROTECTION_RADIUS;
    public static final ModConfigSpec.IntValue CONFLICT_CORE_RADIUS, CONFLICT_WARNING_RADIUS, CONFLICT_HOSTILE_THRESHOLD, CONFLICT_WAR_THRESHOLD;
    public static final ModConfigSpec.IntValue CONFLICT_KILL_NUTRIENTS, CONFLICT_KILL_NUTRIENT_CAP, CONFLICT_KILL_NUTRIENT_WINDOW_SECONDS;
    public static final ModConfigSpec.IntValue BACKGROUND_WAR_INTERVAL_SECONDS, BACKGROUND_WAR_MAX_CAMPAIGNS_PER_TICK, WAR_SUPPLY_LINK_DISTANCE;
    public static final ModConfigSpec.IntValue WAR_NODE_CAPTURE_SECONDS, WAR_MAX_ACTIVE_FRONTS_PER_CAMPAIGN, WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT;
    public static final ModConfigSpec.IntValue WAR_AI_EVENT_COALESCE_SECONDS, WAR_STRATEGY_DECISION_INTERVAL_SECONDS, WAR_AI_QUIET_BACKOFF_MAX_SECONDS;
    public static final ModConfigSpec.IntValue WAR_STALEMATE_MINUTES, WAR_TERRITORIAL_VICTORY_HOLD_MINUTES;
    public static final ModConfigSpec.IntValue WAR_AI_MAX_REQUESTS_PER_MIND_PER_HOUR, WAR_AI_TOKEN_BUDGET_PER_MIND_PER_HOUR;
    public static final ModConfigSpec.IntValue WAR_MOBILIZATION_MIN_SECONDS, WAR_SKIRMISH_MIN_SECONDS, WAR_BATTLE_MIN_SECONDS, WAR_ESCALATION_MIN_SECONDS;
    public static final ModConfigSpec.IntValue WAR_CALAMITY_MIN_TOTAL_SECONDS, WAR_IDLE_DECAY_DELAY_SECONDS, WAR_REGRESSION_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue WAR_DEPLOYMENT_INTERVAL_SECONDS, WAR_DEPLOYMENT_MAX_BATCH;
    public static final ModConfigSpec.IntValue WAR_NUTRIENT_TIER_1, WAR_NUTRIENT_TIER_2, WAR_NUTRIENT_TIER_3, WAR_NUTRIENT_TIER_4, WAR_NUTRIENT_TIER_5;
    public static final ModConfigSpec.IntValue WAR_RECOVERY_GRACE_SECONDS, WAR_RECOVERY_SAFE_RADIUS;

    /**
     * Double values, also defined with defineInRange and checked the same way.
     */
    public static final ModConfigSpec.DoubleValue MAX_AFFECTION, MIN_AFFECTION, COST_UNIT_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue METAMORPHOSIS_AFFECTION_REQ, METAMORPHOSIS_COCOON_HEALTH, METAMORPHOSIS_COCOON_MINUTES;
    public static final ModConfigSpec.DoubleValue MIND_GIRL_FOLLOW_SPEED, MIND_GIRL_SPORE_DAMAGE_MULTIPLIER, MIND_GIRL_SPORE_DIRECT_DAMAGE_CAP;
    public static final ModConfigSpec.DoubleValue MIND_DRIVE_STRESS_PER_NUTRIENT, MIND_DRIVE_MAX_STRESS_SU;
    public static final ModConfigSpec.DoubleValue PERMADEATH_REBIRTH_MINUTES, WORLD_MIND_REBIRTH_MINUTES;
    public static final ModConfigSpec.DoubleValue CONFLICT_INTENSITY_MULTIPLIER, CONFLICT_TENSION_DECAY_PER_MINUTE, CONFLICT_TIMEOUT_MINUTES, CONFLICT_TRUCE_MINIMUM_MINUTES;
    public static final ModConfigSpec.DoubleValue WAR_TERRITORIAL_VICTORY_SHARE;
    public static final ModConfigSpec.DoubleValue WAR_MOBILIZATION_PROMOTION_PRESSURE, WAR_SKIRMISH_PROMOTION_PRESSURE, WAR_BATTLE_PROMOTION_PRESSURE, WAR_ESCALATION_PROMOTION_PRESSURE;
    public static final ModConfigSpec.DoubleValue WAR_PRESSURE_DECAY_PER_MINUTE;
    public static final ModConfigSpec.DoubleValue WAR_REGRESSION_CALAMITY_PRESSURE, WAR_REGRESSION_ESCALATION_PRESSURE, WAR_REGRESSION_BATTLE_PRESSURE, WAR_REGRESSION_SKIRMISH_PRESSURE;
    public static final ModConfigSpec.DoubleValue WAR_PRESSURE_UNIT_ATTACK, WAR_PRESSURE_UNIT_KILL, WAR_PRESSURE_MIND_GIRL_ATTACK, WAR_PRESSURE_CORE_ATTACK, WAR_PRESSURE_CORE_DESTROYED;
    public static final ModConfigSpec.DoubleValue BREAK_TRUCE_PENALTY_MULTIPLIER;

    /**
     * String values. API_KEY holds the provider key; AIConfigScreen reads only whether it is blank
     * and never shows it.
     */
    public static final ModConfigSpec.ConfigValue<String> API_URL, API_KEY, MODEL, PERSONALITY;
    /**
     * String lists, all defined with defineListAllowEmpty and the isString element check; the
     * namespace:path=value formats named in their comments are not checked here.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> UNIT_BASE_COSTS, PROTO_PURSUIT_UNITS, UNIT_TACTICAL_ROLE_OVERRIDES, ALLOWED_SUMMONS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_TIER_1_UNITS, WAR_TIER_2_UNITS, WAR_TIER_3_UNITS, WAR_TIER_4_UNITS, WAR_TIER_5_UNITS;

    /**
     * Enum values stored by constant name; each default is one constant of its enum.
     */
    public static final ModConfigSpec.EnumValue<AIProviderPreset> AI_PROVIDER_PRESET;
    public static final ModConfigSpec.EnumValue<MindReplyColor> MIND_REPLY_COLOR;
    public static final ModConfigSpec.EnumValue<MindLifecycleRules.WorldRebirthMode> WORLD_MIND_REBIRTH_MODE;
    public static final ModConfigSpec.EnumValue<MindAIProfilePermissionMode> AI_PROFILE_PERMISSION_MODE;
    public static final ModConfigSpec.EnumValue<WarBlockDamageMode> WAR_BLOCK_DAMAGE_MODE;

    /**
     * Built last, after every section including the two registered ones, so it describes all
     * values; AIConfigScreen writes its changes to the file through it.
     */
    public static final ModConfigSpec SPEC;

    private HiveConfig() {}

    static {
        // Every key below lives under this section name, so renaming it moves the five values to
        // new paths in the file and existing entries would no longer be found.
        BUILDER.comment("Global AI connection. Edited through its own screen in the config UI.").push("DeepSeek");
        // Each value's translation key is spore_ai.configuration followed by its file key, giving
        // config screens a label for it.
        ENABLE_AI = BUILDER.comment("Allow Minds to call the configured AI provider.").translation("spore_ai.configuration.enableAI").define("enableAI", true);
        // Per its comment, named presets use their own URL and model; AIConfigScreen still saves
        // apiUrl and model under every preset.
        AI_PROVIDER_PRESET = BUILDER.comment("Provider preset. Named presets use their own URL and model; AUTO and CUSTOM use apiUrl and model below.").translation("spore_ai.configuration.aiProviderPreset").defineEnum("aiProviderPreset", AIProviderPreset.DEEPSEEK);
        API_URL = BUILDER.comment("Chat completions URL used by AUTO and CUSTOM.").translation("spore_ai.configuration.apiUrl").define("apiUrl", "https://api.deepseek.com/chat/completions");
        // Default empty; AIConfigScreen treats a blank key as none stored and writes an empty
        // string to clear it.
        API_KEY = BUILDER.comment("API key sent as a Bearer token. Empty disables authenticated requests.").translation("spore_ai.configuration.apiKey").define("apiKey", "");
        MODEL = BUILDER.comment("Model name used by AUTO and CUSTOM.").translation("spore_ai.configuration.model").define("model", "deepseek-chat");
        BUILDER.pop();

        BUILDER.comment("Dialogue behaviour.").push("Dialogue");
        MEMORY_CONTEXT_LIMIT = BUILDER.comment("Recent conversation turns included in prompts.").translation("spore_ai.configuration.memoryContextLimit").defineInRange("memoryContextLimit", 6, 2, 100);
        MIND_REPLY_COLOR = BUILDER.comment("Default chat colour of Mind replies. A per-Mind colour overrides it.").translation("spore_ai.configuration.mindReplyColor").defineEnum("mindReplyColor", MindReplyColor.LIGHT_PURPLE);
        ENABLE_MULTIPLAYER = BUILDER.comment("Always show Mind identity details, even when only one Mind exists.").translation("spore_ai.configuration.enableMultiplayer").define("enableMultiplayer", false);
        BUILDER.pop();

        BUILDER.comment("Legacy global personality. Per-Mind personalities are edited in Mind Monitor.").push("Personality");
        PERSONALITY = BUILDER.comment("Legacy global personality template, imported once into per-Mind personalities. Empty means none.").translation("spore_ai.configuration.personality").define("personality", "");
        BUILDER.pop();

        BUILDER.comment("Affection between players and Minds.").push("Affection");
        // Initial affection is an integer from 0 to 1000 while the limits are doubles, the maximum
        // from 1 to 10000 and the minimum from -1000 to 1000; the three are range-checked
        // separately, and with the defaults 50 lies inside 0 to 200.
        INITIAL_AFFECTION = BUILDER.comment("Affection a player starts with.").translation("spore_ai.configuration.initialAffection").defineInRange("initialAffection", 50, 0, 1000);
        MAX_AFFECTION = BUILDER.comment("Upper affection limit.").translation("spore_ai.configuration.maxAffection").defineInRange("maxAffection", 200.0D, 1.0D, 10_000.0D);
        MIN_AFFECTION = BUILDER.comment("Lower affection limit.").translation("spore_ai.configuration.minAffection").defineInRange("minAffection", 0.0D, -1000.0D, 1000.0D);
        LOCK_AFFECTION = BUILDER.comment("Prevent affection from decreasing.").translation("spore_ai.configuration.lockAffection").define("lockAffection", false);
        // Default 150 within 0 to 10000, and 0 is described as disabling it; the Proto and
        // Mind-girl hostility switches below refer to this threshold in their comments.
        YANDERE_AFFECTION_THRESHOLD = BUILDER.comment("Affection at which a Mind protects the player instead of hunting them. 0 disables.").translation("spore_ai.configuration.yandereAffectionThreshold").defineInRange("yandereAffectionThreshold", 150, 0, 10_000);
        AFFECTION_AFFECTS_SUMMON = BUILDER.comment("Scale summons by affection.").translation("spore_ai.configuration.affectionAffectsSummon").define("affectionAffectsSummon", true);
        BUILDER.pop();

        BUILDER.comment("Nutrient economy and unit costs.").push("Economy_Costs");
        INITIAL_INFECTION_POINTS = BUILDER.comment("Nutrients a new Mind starts with.").translation("spore_ai.configuration.initialInfectionPoints").defineInRange("initialInfectionPoints", 100, 0, 1_000_000);
        // Per its comment a balance may fall to minus this value, so the default allows down to
        // -100.
        MAX_OVERDRAFT_POINTS = BUILDER.comment("How far a Mind's nutrients may go below zero.").translation("spore_ai.configuration.maxOverdraftPoints").defineInRange("maxOverdraftPoints", 100, 0, 1_000_000);
        // Empty lists are allowed, each element must pass isString, and "" is the template for new
        // entries. The namespace:path=cost format is not validated by the spec, so a malformed
        // string loads. Units not listed fall back to defaultUnitBaseCost, whose minimum is 1.
        UNIT_BASE_COSTS = BUILDER.comment("Per-unit base nutrient costs as namespace:path=cost.").translation("spore_ai.configuration.unitBaseCosts").defineListAllowEmpty("unitBaseCosts", List.of(), () -> "", HiveConfig::isString);
        DEFAULT_UNIT_BASE_COST = BUILDER.comment("Base nutrient cost of units not listed in unitBaseCosts.").translation("spore_ai.configuration.defaultUnitBaseCost").defineInRange("defaultUnitBaseCost", 10, 1, 1_000_000);
        COST_UNIT_MULTIPLIER = BUILDER.comment("Multiplier applied to every unit cost.").translation("spore_ai.configuration.costUnitMultiplier").defineInRange("costUnitMultiplier", 1.0D, 0.0D, 100.0D);
        // The default lists four unit ids and may be emptied; its length is independent of
        // protoPursuitMaxUnits.
        PROTO_PURSUIT_UNITS = BUILDER.comment("Spore unit ids a Proto may send to pursue hostile players.").translation("spore_ai.configuration.protoPursuitUnits").defineListAllowEmpty("protoPursuitUnits", List.of("spore:scamper", "spore:leaper", "spore:stalker", "spore:charger"), () -> "", HiveConfig::isString);
        UNIT_TACTICAL_ROLE_OVERRIDES = BUILDER.comment("Tactical role overrides as namespace:path=ROLE.").translation("spore_ai.configuration.unitTacticalRoleOverrides").defineListAllowEmpty("unitTacticalRoleOverrides", List.of(), () -> "", HiveConfig::isString);
        // CalamityDeploymentService deducts this on an instant spawn and reports it as the cost of
        // a womb start; it is also one of the two amounts the balance must cover before an instant
        // spawn.
        COST_CALAMITY_BASE = BUILDER.comment("Startup nutrients charged when a calamity womb begins.").translation("spore_ai.configuration.costCalamityBase").defineInRange("costCalamityBase", 500, 0, 1_000_000);
        CALAMITY_NUTRIENT_PER_BIOMASS = BUILDER.comment("Nutrients charged per biomass a calamity womb grows.").translation("spore_ai.configuration.calamityNutrientPerBiomass").defineInRange("calamityNutrientPerBiomass", 10, 0, 1_000_000);
        // Instant spawns require the larger of this and costCalamityBase: with defaults 1000 and
        // 500 the Mind needs 1000 nutrients while 500 are taken.
        CALAMITY_WOMB_MINIMUM_NUTRIENTS = BUILDER.comment("Nutrients a Mind must hold before starting a calamity womb.").translation("spore_ai.configuration.calamityWombMinimumNutrients").defineInRange("calamityWombMinimumNutrients", 1000, 0, 1_000_000);
        // Up to 10080 minutes, seven days. CalamityDeploymentService converts minutes to ticks at
        // 1200 per minute, so the default 30 becomes 36000 ticks; it applies to every purpose
        // except WAR.
        CALAMITY_COOLDOWN_MINUTES = BUILDER.comment("Cooldown after a calamity womb starts, in minutes.").translation("spore_ai.configuration.calamityCooldownMinutes").defineInRange("calamityCooldownMinutes", 30, 0, 10_080);
        // Used only for WAR deployments; the default 10 minutes is 12000 ticks.
        WAR_CALAMITY_COOLDOWN_MINUTES = BUILDER.comment("Cooldown after a war calamity womb starts, in minutes.").translation("spore_ai.configuration.warCalamityCooldownMinutes").defineInRange("warCalamityCooldownMinutes", 10, 0, 10_080);
        BUILDER.pop();

        BUILDER.comment("Summons and Proto pursuit.").push("Summons");
        ENABLE_SUMMON = BUILDER.comment("Allow Minds to summon units.").translation("spore_ai.configuration.enableSummon").define("enableSummon", true);
        // The default comes from SporeUnitCatalog.deployableUnitIds(), called during HiveConfig's
        // static initialization, so that catalog must be usable when this class first loads;
        // whatever it returns is the default list.
        ALLOWED_SUMMONS = BUILDER.comment("Spore unit ids Minds may summon and deploy.").translation("spore_ai.configuration.allowedSummons").defineListAllowEmpty("allowedSummons", SporeUnitCatalog.deployableUnitIds(), () -> "", HiveConfig::isString);
        AUTO_CREATE_PROTO = BUILDER.comment("Create the first Proto automatically.").translation("spore_ai.configuration.autoCreateProto").define("autoCreateProto", true);
        PROTO_HOSTILE_BELOW_THRESHOLD = BUILDER.comment("Proto hunts players whose affection is below the yandere threshold.").translation("spore_ai.configuration.protoHostileBelowThreshold").define("protoHostileBelowThreshold", true);
        PROTO_PROVOCATION_PURSUIT_ENABLED = BUILDER.comment("Proto sends pursuers after players who provoke it.").translation("spore_ai.configuration.protoProvocationPursuitEnabled").define("protoProvocationPursuitEnabled", true);
        PROTO_PURSUIT_MAX_UNITS = BUILDER.comment("Maximum pursuers per player.").translation("spore_ai.configuration.protoPursuitMaxUnits").defineInRange("protoPursuitMaxUnits", 3, 1, 16);
        PROTO_PURSUIT_INTERVAL_SECONDS = BUILDER.comment("Base seconds between pursuit waves.").translation("spore_ai.configuration.protoPursuitIntervalSeconds").defineInRange("protoPursuitIntervalSeconds", 30, 1, 3600);
        MIND_GIRL_HOSTILE_BELOW_THRESHOLD = BUILDER.comment("Attacking a Mind girl provokes her Mind when affection is below the threshold.").translation("spore_ai.configuration.mindGirlHostileBelowThreshold").define("mindGirlHostileBelowThreshold", true);
        BUILDER.pop();

        BUILDER.comment("Metamorphosis into the humanoid form.").push("Metamorphosis");
        ENABLE_METAMORPHOSIS = BUILDER.comment("Allow metamorphosis.").translation("spore_ai.configuration.enableMetamorphosis").define("enableMetamorphosis", true);
        // Default 150, the same as yandereAffectionThreshold's default, though the two are
        // separate settings.
        METAMORPHOSIS_AFFECTION_REQ = BUILDER.comment("Affection required to begin metamorphosis.").translation("spore_ai.configuration.metamorphosisAffectionReq").defineInRange("metamorphosisAffectionReq", 150.0D, 0.0D, 10_000.0D);
        METAMORPHOSIS_COCOON_HEALTH = BUILDER.comment("Cocoon max health.").translation("spore_ai.configuration.metamorphosisCocoonHealth").defineInRange("metamorphosisCocoonHealth", 100.0D, 1.0D, 1024.0D);
        // Zero is allowed; the 1440-minute ceiling is one day.
        METAMORPHOSIS_COCOON_MINUTES = BUILDER.comment("Minutes until the cocoon hatches.").translation("spore_ai.configuration.metamorphosisCocoonMinutes").defineInRange("metamorphosisCocoonMinutes", 5.0D, 0.0D, 1440.0D);
        BUILDER.pop();

        BUILDER.comment("Mind girl behaviour and Create drive.").push("MindGirl");
        MIND_GIRL_FOLLOW_SPEED = BUILDER.comment("Follow movement speed.").translation("spore_ai.configuration.mindGirlFollowSpeed").defineInRange("mindGirlFollowSpeed", 1.25D, 0.1D, 4.0D);
        MIND_GIRL_FARM_RADIUS = BUILDER.comment("Farming work radius in blocks.").translation("spore_ai.configuration.mindGirlFarmRadius").defineInRange("mindGirlFarmRadius", 8, 1, 32);
        MIND_GIRL_INVENTORY_MAX_PAGES = BUILDER.comment("Maximum inventory pages.").translation("spore_ai.configuration.mindGirlInventoryMaxPages").defineInRange("mindGirlInventoryMaxPages", 3, 1, 6);
        // Both are fractions from 0 to 1: with defaults, per their comments, a conflict spore hit
        // is scaled by 0.40 and may directly remove at most 0.15 of max health.
        MIND_GIRL_SPORE_DAMAGE_MULTIPLIER = BUILDER.comment("Damage multiplier for spore attacks on a Mind girl during a conflict.").translation("spore_ai.configuration.mindGirlSporeDamageMultiplier").defineInRange("mindGirlSporeDamageMultiplier", 0.40D, 0.0D, 1.0D);
        MIND_GIRL_SPORE_DIRECT_DAMAGE_CAP = BUILDER.comment("Share of max health a conflict spore hit may remove directly.").translation("spore_ai.configuration.mindGirlSporeDirectDamageCap").defineInRange("mindGirlSporeDirectDamageCap", 0.15D, 0.0D, 1.0D);
        MAX_SIMULTANEOUS_HAND_CRANKS = BUILDER.comment("Hand cranks a Mind girl may turn at once.").translation("spore_ai.configuration.maxSimultaneousHandCranks").defineInRange("maxSimultaneousHandCranks", 4, 1, 6);
        // Per the comments, capacity is stored nutrients times this factor up to
        // mindDriveMaxStressSU, whose floor is 256; at the default 1.0, 500 nutrients would give
        // 500 SU, under the 2048 default cap.
        MIND_DRIVE_STRESS_PER_NUTRIENT = BUILDER.comment("Stress capacity (SU) per stored nutrient.").translation("spore_ai.configuration.mindDriveStressPerNutrient").defineInRange("mindDriveStressPerNutrient", 1.0D, 0.0D, 1_000_000.0D);
        MIND_DRIVE_MAX_STRESS_SU = BUILDER.comment("Maximum stress capacity (SU).").translation("spore_ai.configuration.mindDriveMaxStressSU").defineInRange("mindDriveMaxStressSU", 2048.0D, 256.0D, 1_000_000.0D);
        BUILDER.pop();

        BUILDER.comment("Spore mounts.").push("Mounts");
        ENABLE_SPORE_MOUNTS = BUILDER.comment("Allow riding spore units.").translation("spore_ai.configuration.enableSporeMounts").define("enableSporeMounts", true);
        ENABLE_MOUNT_SKILLS = BUILDER.comment("Allow mount skills.").translation("spore_ai.configuration.enableMountSkills").define("enableMountSkills", true);
        HIDE_MOUNT_IN_FIRST_PERSON = BUILDER.comment("Hide the ridden mount in first person.").translation("spore_ai.configuration.hideMountInFirstPerson").define("hideMountInFirstPerson", true);
        BUILDER.pop();

        BUILDER.comment("HUD position.").push("HUD");
        // Both coordinates start at 10 and cannot be negative.
        UI_POS_X = BUILDER.comment("HUD X position.").translation("spore_ai.configuration.uiPosX").defineInRange("uiPosX", 10, 0, 10_000);
        UI_POS_Y = BUILDER.comment("HUD Y position.").translation("spore_ai.configuration.uiPosY").defineInRange("uiPosY", 10, 0, 10_000);
        BUILDER.pop();

        BUILDER.comment("Mind lifecycle, permissions and home protection.").push("Lifecycle");
        MAX_MIND_COUNT = BUILDER.comment("Maximum Minds in a world.").translation("spore_ai.configuration.maxMindCount").defineInRange("maxMindCount", 4, 1, 64);
        // Zero is allowed, meaning no revives before the permanent death its comment describes.
        MAX_REVIVE_COUNT = BUILDER.comment("Revives before permanent death.").translation("spore_ai.configuration.maxReviveCount").defineInRange("maxReviveCount", 3, 0, 10);
        PERMADEATH_REBIRTH_MINUTES = BUILDER.comment("Legacy rebirth delay in minutes; worldMindRebirthMinutes replaces it.").translation("spore_ai.configuration.permadeathRebirthMinutes").defineInRange("permadeathRebirthMinutes", 20.0D, 0.0D, 10_080.0D);
        ENABLE_WORLD_MIND_REBIRTH = BUILDER.comment("Let a new Mind be born after a Mind dies permanently.").translation("spore_ai.configuration.enableWorldMindRebirth").define("enableWorldMindRebirth", true);
        WORLD_MIND_REBIRTH_MODE = BUILDER.comment("When a new Mind may be born.").translation("spore_ai.configuration.worldMindRebirthMode").defineEnum("worldMindRebirthMode", MindLifecycleRules.WorldRebirthMode.REPLACE_PERMADEAD);
        // Like the other minute delays here, 0 up to 10080 minutes, one week, is accepted.
        WORLD_MIND_REBIRTH_MINUTES = BUILDER.comment("Minutes before a new Mind is born.").translation("spore_ai.configuration.worldMindRebirthMinutes").defineInRange("worldMindRebirthMinutes", 20.0D, 0.0D, 10_080.0D);
        ENABLE_PLAYER_DEATH_DROP_RECOVERY = BUILDER.comment("A protective Mind recovers a dead player's drops.").translation("spore_ai.configuration.enablePlayerDeathDropRecovery").define("enablePlayerDeathDropRecovery", true);
        AI_PROFILE_PERMISSION_MODE = BUILDER.comment("Who may change a Mind's AI profile.").translation("spore_ai.configuration.aiProfilePermissionMode").defineEnum("aiProfilePermissionMode", MindAIProfilePermissionMode.HYBRID);
        ENABLE_HOME_PROTECTION = BUILDER.comment("Protect registered player homes from spore units.").translation("spore_ai.configuration.enableHomeProtection").define("enableHomeProtection", true);
        // The minimum of 4 blocks means the radius cannot be set to nothing; switching protection
        // off goes through enableHomeProtection.
        HOME_PROTECTION_RADIUS = BUILDER.comment("Home protection radius in blocks.").translation("spore_ai.configuration.homeProtectionRadius").defineInRange("homeProtectionRadius", 32, 4, 256);
        BUILDER.pop();

        BUILDER.comment("Conflict between Minds.").push("MultiMind");
        ENABLE_MIND_CONFLICT_SYSTEM = BUILDER.comment("Enable conflict between Minds.").translation("spore_ai.configuration.enableMindConflictSystem").define("enableMindConflictSystem", true);
        ENABLE_MIND_JEALOUSY = BUILDER.comment("Minds grow jealous of players who favour other Minds.").translation("spore_ai.configuration.enableMindJealousy").define("enableMindJealousy", true);
        ENABLE_MIND_TERRITORIAL_CONFLICT = BUILDER.comment("Minds contest territory near their cores.").translation("spore_ai.configuration.enableMindTerritorialConflict").define("enableMindTerritorialConflict", true);
        ENABLE_MIND_CONFLICT_DIALOGUE = BUILDER.comment("Minds talk about their conflicts.").translation("spore_ai.configuration.enableMindConflictDialogue").define("enableMindConflictDialogue", true);
        ENABLE_HOSTILE_BORDER_DEFENSE = BUILDER.comment("Hostile Minds defend their borders.").translation("spore_ai.configuration.enableHostileBorderDefense").define("enableHostileBorderDefense", true);
        CONFLICT_INTENSITY_MULTIPLIER = BUILDER.comment("Multiplier on tension gain.").translation("spore_ai.configuration.conflictIntensityMultiplier").defineInRange("conflictIntensityMultiplier", 1.0D, 0.0D, 3.0D);
        // The core radius ranges 0 to 1024 and the warning radius 0 to 2048, each range-checked
        // alone; the defaults 32 and 64 satisfy the warning radius comment.
        CONFLICT_CORE_RADIUS = BUILDER.comment("Core territory radius in blocks.").translation("spore_ai.configuration.conflictCoreRadius").defineInRange("conflictCoreRadius", 32, 0, 1024);
        CONFLICT_WARNING_RADIUS = BUILDER.comment("Warning radius in blocks; never below the core radius.").translation("spore_ai.configuration.conflictWarningRadius").defineInRange("conflictWarningRadius", 64, 0, 2048);
        CONFLICT_TENSION_DECAY_PER_MINUTE = BUILDER.comment("Tension lost per minute.").translation("spore_ai.configuration.conflictTensionDecayPerMinute").defineInRange("conflictTensionDecayPerMinute", 1.0D, 0.0D, 100.0D);
        // Per its comment 0 turns the timeout off; otherwise up to 10080 minutes.
        CONFLICT_TIMEOUT_MINUTES = BUILDER.comment("Minutes without incidents before a conflict ends. 0 disables.").translation("spore_ai.configuration.conflictTimeoutMinutes").defineInRange("conflictTimeoutMinutes", 30.0D, 0.0D, 10_080.0D);
        // Hostility ranges 1 to 98 and war 2 to 100, leaving room for war above hostility, but the
        // two are checked separately; the defaults are 50 and 80.
        CONFLICT_HOSTILE_THRESHOLD = BUILDER.comment("Tension at which Minds become hostile.").translation("spore_ai.configuration.conflictHostileThreshold").defineInRange("conflictHostileThreshold", 50, 1, 98);
        CONFLICT_WAR_THRESHOLD = BUILDER.comment("Tension at which Minds go to war; above the hostile threshold.").translation("spore_ai.configuration.conflictWarThreshold").defineInRange("conflictWarThreshold", 80, 2, 100);
        CONFLICT_TRUCE_MINIMUM_MINUTES = BUILDER.comment("Minimum truce length in minutes.").translation("spore_ai.configuration.conflictTruceMinimumMinutes").defineInRange("conflictTruceMinimumMinutes", 10.0D, 0.0D, 10_080.0D);
        // With defaults of 5 per kill and a cap of 100 per 600-second window, twenty kills fill a
        // window; per their comments setting either amount to 0 disables absorption.
        CONFLICT_KILL_NUTRIENTS = BUILDER.comment("Nutrients absorbed per enemy unit killed in a conflict. 0 disables.").translation("spore_ai.configuration.conflictKillNutrients").defineInRange("conflictKillNutrients", 5, 0, 10_000);
        CONFLICT_KILL_NUTRIENT_CAP = BUILDER.comment("Nutrients absorbable from kills per window. 0 disables.").translation("spore_ai.configuration.conflictKillNutrientCap").defineInRange("conflictKillNutrientCap", 100, 0, 1_000_000);
        CONFLICT_KILL_NUTRIENT_WINDOW_SECONDS = BUILDER.comment("Length of the kill absorption window in seconds.").translation("spore_ai.configuration.conflictKillNutrientWindowSeconds").defineInRange("conflictKillNutrientWindowSeconds", 600, 1, 86_400);
        BUILDER.pop();

        BUILDER.comment("Strategic war theater.").push("War");
        ENABLE_STRATEGIC_WAR_THEATER = BUILDER.comment("Enable the war theater.").translation("spore_ai.configuration.enableStrategicWarTheater").define("enableStrategicWarTheater", true);
        ENABLE_BACKGROUND_WAR_SIMULATION = BUILDER.comment("Simulate campaigns in unloaded areas.").translation("spore_ai.configuration.enableBackgroundWarSimulation").define("enableBackgroundWarSimulation", true);
        // The 5-second floor limits how often background steps can run; each step handles at most
        // backgroundWarMaxCampaignsPerTick campaigns.
        BACKGROUND_WAR_INTERVAL_SECONDS = BUILDER.comment("Seconds between background simulation steps.").translation("spore_ai.configuration.backgroundWarIntervalSeconds").defineInRange("backgroundWarIntervalSeconds", 60, 5, 3600);
        BACKGROUND_WAR_MAX_CAMPAIGNS_PER_TICK = BUILDER.comment("Campaigns simulated per step.").translation("spore_ai.configuration.backgroundWarMaxCampaignsPerTick").defineInRange("backgroundWarMaxCampaignsPerTick", 2, 1, 64);
        WAR_BLOCK_DAMAGE_MODE = BUILDER.comment("Which blocks war may damage.").translation("spore_ai.configuration.warBlockDamageMode").defineEnum("warBlockDamageMode", WarBlockDamageMode.ENEMY_WAR_ASSETS_ONLY);
        WAR_SUPPLY_LINK_DISTANCE = BUILDER.comment("Maximum supply link distance in blocks.").translation("spore_ai.configuration.warSupplyLinkDistance").defineInRange("warSupplyLinkDistance", 256, 16, 2048);
        WAR_NODE_CAPTURE_SECONDS = BUILDER.comment("Seconds to capture a territory node.").translation("spore_ai.configuration.warNodeCaptureSeconds").defineInRange("warNodeCaptureSeconds", 60, 5, 3600);
        WAR_MAX_ACTIVE_FRONTS_PER_CAMPAIGN = BUILDER.comment("Active fronts per campaign.").translation("spore_ai.configuration.warMaxActiveFrontsPerCampaign").defineInRange("warMaxActiveFrontsPerCampaign", 3, 1, 16);
        WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT = BUILDER.comment("Loaded units per side on one front.").translation("spore_ai.configuration.warMaxLoadedUnitsPerSidePerFront").defineInRange("warMaxLoadedUnitsPerSidePerFront", 24, 1, 128);
        WAR_AI_EVENT_COALESCE_SECONDS = BUILDER.comment("Seconds war events are merged before the AI sees them.").translation("spore_ai.configuration.warAiEventCoalesceSeconds").defineInRange("warAiEventCoalesceSeconds", 5, 0, 60);
        // The default 300 seconds is five minutes; the floor allows at most one decision every 10
        // seconds.
        WAR_STRATEGY_DECISION_INTERVAL_SECONDS = BUILDER.comment("Seconds between strategy decisions.").translation("spore_ai.configuration.warStrategyDecisionIntervalSeconds").defineInRange("warStrategyDecisionIntervalSeconds", 300, 10, 3600);
        WAR_AI_QUIET_BACKOFF_MAX_SECONDS = BUILDER.comment("Longest AI backoff while a war is quiet, in seconds.").translation("spore_ai.configuration.warAiQuietBackoffMaxSeconds").defineInRange("warAiQuietBackoffMaxSeconds", 1800, 10, 7200);
        WAR_STALEMATE_MINUTES = BUILDER.comment("Minutes without progress before a stalemate.").translation("spore_ai.configuration.warStalemateMinutes").defineInRange("warStalemateMinutes", 20, 1, 1440);
        // The lower bound of 0.5 keeps the required share at half the territory or more; the
        // default asks for 70 percent.
        WAR_TERRITORIAL_VICTORY_SHARE = BUILDER.comment("Share of territory needed for a territorial victory.").translation("spore_ai.configuration.warTerritorialVictoryShare").defineInRange("warTerritorialVictoryShare", 0.70D, 0.50D, 1.0D);
        WAR_TERRITORIAL_VICTORY_HOLD_MINUTES = BUILDER.comment("Minutes that share must be held.").translation("spore_ai.configuration.warTerritorialVictoryHoldMinutes").defineInRange("warTerritorialVictoryHoldMinutes", 5, 1, 1440);
        ENABLE_WAR_AI_STRATEGY = BUILDER.comment("Let the AI provider choose war strategy.").translation("spore_ai.configuration.enableWarAiStrategy").define("enableWarAiStrategy", true);
        // Both AI limits accept 0, and the token budget may go up to Integer.MAX_VALUE.
        WAR_AI_MAX_REQUESTS_PER_MIND_PER_HOUR = BUILDER.comment("War AI requests per Mind per hour.").translation("spore_ai.configuration.warAiMaxRequestsPerMindPerHour").defineInRange("warAiMaxRequestsPerMindPerHour", 12, 0, 3600);
        WAR_AI_TOKEN_BUDGET_PER_MIND_PER_HOUR = BUILDER.comment("War AI tokens per Mind per hour.").translation("spore_ai.configuration.warAiTokenBudgetPerMindPerHour").defineInRange("warAiTokenBudgetPerMindPerHour", 24_000, 0, Integer.MAX_VALUE);
        ENABLE_WAR_CAMPAIGN_ESCALATION = BUILDER.comment("Campaigns escalate through phases.").translation("spore_ai.configuration.enableWarCampaignEscalation").define("enableWarCampaignEscalation", true);
        // Minimum phase durations, each 0 to 86400 seconds; the defaults 60, 120, 180 and 240 add
        // up to 600, the same as the default warCalamityMinTotalSeconds.
        WAR_MOBILIZATION_MIN_SECONDS = BUILDER.comment("Minimum seconds in mobilization.").translation("spore_ai.configuration.warMobilizationMinSeconds").defineInRange("warMobilizationMinSeconds", 60, 0, 86_400);
        WAR_SKIRMISH_MIN_SECONDS = BUILDER.comment("Minimum seconds in skirmish.").translation("spore_ai.configuration.warSkirmishMinSeconds").defineInRange("warSkirmishMinSeconds", 120, 0, 86_400);
        WAR_BATTLE_MIN_SECONDS = BUILDER.comment("Minimum seconds in battle.").translation("spore_ai.configuration.warBattleMinSeconds").defineInRange("warBattleMinSeconds", 180, 0, 86_400);
        WAR_ESCALATION_MIN_SECONDS = BUILDER.comment("Minimum seconds in escalation.").translation("spore_ai.configuration.warEscalationMinSeconds").defineInRange("warEscalationMinSeconds", 240, 0, 86_400);
        // Promotion pressures rise by phase with defaults 10, 35, 80 and 150; each is a double
        // from 0 to 100000 and is range-checked alone.
        WAR_MOBILIZATION_PROMOTION_PRESSURE = BUILDER.comment("Pressure to leave mobilization.").translation("spore_ai.configuration.warMobilizationPromotionPressure").defineInRange("warMobilizationPromotionPressure", 10.0D, 0.0D, 100_000.0D);
        WAR_SKIRMISH_PROMOTION_PRESSURE = BUILDER.comment("Pressure to leave skirmish.").translation("spore_ai.configuration.warSkirmishPromotionPressure").defineInRange("warSkirmishPromotionPressure", 35.0D, 0.0D, 100_000.0D);
        WAR_BATTLE_PROMOTION_PRESSURE = BUILDER.comment("Pressure to leave battle.").translation("spore_ai.configuration.warBattlePromotionPressure").defineInRange("warBattlePromotionPressure", 80.0D, 0.0D, 100_000.0D);
        WAR_ESCALATION_PROMOTION_PRESSURE = BUILDER.comment("Pressure to leave escalation.").translation("spore_ai.configuration.warEscalationPromotionPressure").defineInRange("warEscalationPromotionPressure", 150.0D, 0.0D, 100_000.0D);
        WAR_CALAMITY_MIN_TOTAL_SECONDS = BUILDER.comment("Minimum campaign seconds before the calamity phase.").translation("spore_ai.configuration.warCalamityMinTotalSeconds").defineInRange("warCalamityMinTotalSeconds", 600, 0, 86_400);
        // Per the comments, pressure starts losing 10 per minute once 300 idle seconds have passed
        // by default; either value may be set to 0.
        WAR_IDLE_DECAY_DELAY_SECONDS = BUILDER.comment("Idle seconds before pressure starts to decay.").translation("spore_ai.configuration.warIdleDecayDelaySeconds").defineInRange("warIdleDecayDelaySeconds", 300, 0, 86_400);
        WAR_PRESSURE_DECAY_PER_MINUTE = BUILDER.comment("Pressure lost per idle minute.").translation("spore_ai.configuration.warPressureDecayPerMinute").defineInRange("warPressureDecayPerMinute", 10.0D, 0.0D, 100_000.0D);
        ENABLE_WAR_PHASE_REGRESSION = BUILDER.comment("Campaigns fall back a phase when pressure drops.").translation("spore_ai.configuration.enableWarPhaseRegression").define("enableWarPhaseRegression", true);
        WAR_REGRESSION_COOLDOWN_SECONDS = BUILDER.comment("Seconds between phase regressions.").translation("spore_ai.configuration.warRegressionCooldownSeconds").defineInRange("warRegressionCooldownSeconds", 120, 0, 86_400);
        // Each default sits below the promotion pressure of the phase listed before it: calamity
        // 120 against escalation 150, escalation 60 against battle 80, battle 25 against skirmish
        // 35, skirmish 5 against mobilization 10.
        WAR_REGRESSION_CALAMITY_PRESSURE = BUILDER.comment("Pressure below which calamity regresses.").translation("spore_ai.configuration.warRegressionCalamityPressure").defineInRange("warRegressionCalamityPressure", 120.0D, 0.0D, 100_000.0D);
        WAR_REGRESSION_ESCALATION_PRESSURE = BUILDER.comment("Pressure below which escalation regresses.").translation("spore_ai.configuration.warRegressionEscalationPressure").defineInRange("warRegressionEscalationPressure", 60.0D, 0.0D, 100_000.0D);
        WAR_REGRESSION_BATTLE_PRESSURE = BUILDER.comment("Pressure below which battle regresses.").translation("spore_ai.configuration.warRegressionBattlePressure").defineInRange("warRegressionBattlePressure", 25.0D, 0.0D, 100_000.0D);
        WAR_REGRESSION_SKIRMISH_PRESSURE = BUILDER.comment("Pressure below which skirmish regresses.").translation("spore_ai.configuration.warRegressionSkirmishPressure").defineInRange("warRegressionSkirmishPressure", 5.0D, 0.0D, 100_000.0D);
        // Pressure added per event, defaults 1, 5, 12, 15 and 40, each accepting 0 to 100000.
        WAR_PRESSURE_UNIT_ATTACK = BUILDER.comment("Pressure per unit attack.").translation("spore_ai.configuration.warPressureUnitAttack").defineInRange("warPressureUnitAttack", 1.0D, 0.0D, 100_000.0D);
        WAR_PRESSURE_UNIT_KILL = BUILDER.comment("Pressure per unit kill.").translation("spore_ai.configuration.warPressureUnitKill").defineInRange("warPressureUnitKill", 5.0D, 0.0D, 100_000.0D);
        WAR_PRESSURE_MIND_GIRL_ATTACK = BUILDER.comment("Pressure per attack on a Mind girl.").translation("spore_ai.configuration.warPressureMindGirlAttack").defineInRange("warPressureMindGirlAttack", 12.0D, 0.0D, 100_000.0D);
        WAR_PRESSURE_CORE_ATTACK = BUILDER.comment("Pressure per attack on a Mind core.").translation("spore_ai.configuration.warPressureCoreAttack").defineInRange("warPressureCoreAttack", 15.0D, 0.0D, 100_000.0D);
        WAR_PRESSURE_CORE_DESTROYED = BUILDER.comment("Pressure when a Mind core is destroyed.").translation("spore_ai.configuration.warPressureCoreDestroyed").defineInRange("warPressureCoreDestroyed", 40.0D, 0.0D, 100_000.0D);
        // Both accept 0: the interval ranges up to 86400 seconds with default 30, the batch up to
        // 128 units with default 4.
        WAR_DEPLOYMENT_INTERVAL_SECONDS = BUILDER.comment("Seconds between war deployments.").translation("spore_ai.configuration.warDeploymentIntervalSeconds").defineInRange("warDeploymentIntervalSeconds", 30, 0, 86_400);
        WAR_DEPLOYMENT_MAX_BATCH = BUILDER.comment("Units per war deployment.").translation("spore_ai.configuration.warDeploymentMaxBatch").defineInRange("warDeploymentMaxBatch", 4, 0, 128);
        // Nutrient thresholds for tiers 1 to 5 default to 20, 50, 100, 200 and 400; each is
        // checked alone from 0 to 1,000,000, so a file may set them out of order.
        WAR_NUTRIENT_TIER_1 = BUILDER.comment("Nutrients needed for military tier 1.").translation("spore_ai.configuration.warNutrientTier1").defineInRange("warNutrientTier1", 20, 0, 1_000_000);
        WAR_NUTRIENT_TIER_2 = BUILDER.comment("Nutrients needed for military tier 2.").translation("spore_ai.configuration.warNutrientTier2").defineInRange("warNutrientTier2", 50, 0, 1_000_000);
        WAR_NUTRIENT_TIER_3 = BUILDER.comment("Nutrients needed for military tier 3.").translation("spore_ai.configuration.warNutrientTier3").defineInRange("warNutrientTier3", 100, 0, 1_000_000);
        WAR_NUTRIENT_TIER_4 = BUILDER.comment("Nutrients needed for military tier 4.").translation("spore_ai.configuration.warNutrientTier4").defineInRange("warNutrientTier4", 200, 0, 1_000_000);
        WAR_NUTRIENT_TIER_5 = BUILDER.comment("Nutrients needed for military tier 5.").translation("spore_ai.configuration.warNutrientTier5").defineInRange("warNutrientTier5", 400, 0, 1_000_000);
        ENABLE_WAR_CALAMITIES = BUILDER.comment("Allow calamities in war.").translation("spore_ai.configuration.enableWarCalamities").define("enableWarCalamities", true);
        // Per its comment this multiplies the pressure for breaking a truce; the default 2.0
        // doubles it.
        BREAK_TRUCE_PENALTY_MULTIPLIER = BUILDER.comment("Pressure multiplier for breaking a truce.").translation("spore_ai.configuration.breakTrucePenaltyMultiplier").defineInRange("breakTrucePenaltyMultiplier", 2.0D, 0.0D, 100.0D);
        // Defaults to false; per its comment the five tier lists below apply only when it is true.
        ENABLE_ADVANCED_WAR_UNIT_TIERS = BUILDER.comment("Use the custom unit tier lists below.").translation("spore_ai.configuration.enableAdvancedWarUnitTiers").define("enableAdvancedWarUnitTiers", false);
        // Each tier list defaults to empty, allows an empty list and takes any string elements;
        // ids are not checked against the entity registry here.
        WAR_TIER_1_UNITS = BUILDER.comment("Custom tier 1 unit ids.").translation("spore_ai.configuration.warTier1Units").defineListAllowEmpty("warTier1Units", List.of(), () -> "", HiveConfig::isString);
        WAR_TIER_2_UNITS = BUILDER.comment("Custom tier 2 unit ids.").translation("spore_ai.configuration.warTier2Units").defineListAllowEmpty("warTier2Units", List.of(), () -> "", HiveConfig::isString);
        WAR_TIER_3_UNITS = BUILDER.comment("Custom tier 3 unit ids.").translation("spore_ai.configuration.warTier3Units").defineListAllowEmpty("warTier3Units", List.of(), () -> "", HiveConfig::isString);
        WAR_TIER_4_UNITS = BUILDER.comment("Custom tier 4 unit ids.").translation("spore_ai.configuration.warTier4Units").defineListAllowEmpty("warTier4Units", List.of(), () -> "", HiveConfig::isString);
        WAR_TIER_5_UNITS = BUILDER.comment("Custom tier 5 unit ids.").translation("spore_ai.configuration.warTier5Units").defineListAllowEmpty("warTier5Units", List.of(), () -> "", HiveConfig::isString);
        WAR_RECOVERY_GRACE_SECONDS = BUILDER.comment("Seconds a recovering core is protected.").translation("spore_ai.configuration.warRecoveryGraceSeconds").defineInRange("warRecoveryGraceSeconds", 60, 0, 3600);
        // Zero disables the clearing per its comment; otherwise up to 256 blocks.
        WAR_RECOVERY_SAFE_RADIUS = BUILDER.comment("Radius cleared of enemy units around a recovering core. 0 disables.").translation("spore_ai.configuration.warRecoverySafeRadius").defineInRange("warRecoverySafeRadius", 32, 0, 256);
        BUILDER.pop();

        // Called after the last pop, so both helpers receive the builder at the top level, and
        // before build, so their values are part of SPEC.
        WarCoreRaidConfig.register(BUILDER);
        MindHumanizationConfig.register(BUILDER);
        SPEC = BUILDER.build();
    }

    /**
     * Element validator for every list: only String instances pass, so a number or nested list
     * inside a file's list is rejected.
     */
    private static boolean isString(Object value) { return value instanceof String; }
}
