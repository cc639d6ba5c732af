/*
 * Each field holds the same ModConfigSpec value object as the matching HiveConfig field, so get()
 * on either returns the same setting. No spec is built or registered here. First access to this
 * class initializes HiveConfig, since its static fields are read during initialization.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Groups the multi-mind configuration values in one place.
 *
 * <p>Every value delegates to the matching entry in {@link HiveConfig}.</p>
 */
public final class MultiMindConfig {
    /**
     * Switches for the conflict features, read as booleans.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_MIND_CONFLICT_SYSTEM =
            HiveConfig.ENABLE_MIND_CONFLICT_SYSTEM;
    public static final ModConfigSpec.BooleanValue ENABLE_MIND_JEALOUSY =
            HiveConfig.ENABLE_MIND_JEALOUSY;
    public static final ModConfigSpec.BooleanValue ENABLE_MIND_TERRITORIAL_CONFLICT =
            HiveConfig.ENABLE_MIND_TERRITORIAL_CONFLICT;
    public static final ModConfigSpec.BooleanValue ENABLE_MIND_CONFLICT_DIALOGUE =
            HiveConfig.ENABLE_MIND_CONFLICT_DIALOGUE;
    public static final ModConfigSpec.BooleanValue ENABLE_HOSTILE_BORDER_DEFENSE =
            HiveConfig.ENABLE_HOSTILE_BORDER_DEFENSE;

    /**
     * Ranges and defaults for these numeric entries are not set here; they come with the
     * HiveConfig values. Radii and thresholds are ints, and the rates and minutes are doubles.
     */
    public static final ModConfigSpec.DoubleValue CONFLICT_INTENSITY_MULTIPLIER =
            HiveConfig.CONFLICT_INTENSITY_MULTIPLIER;
    public static final ModConfigSpec.IntValue CONFLICT_CORE_RADIUS =
            HiveConfig.CONFLICT_CORE_RADIUS;
    public static final ModConfigSpec.IntValue CONFLICT_WARNING_RADIUS =
            HiveConfig.CONFLICT_WARNING_RADIUS;
    public static final ModConfigSpec.DoubleValue CONFLICT_TENSION_DECAY_PER_MINUTE =
            HiveConfig.CONFLICT_TENSION_DECAY_PER_MINUTE;
    public static final ModConfigSpec.DoubleValue CONFLICT_TIMEOUT_MINUTES =
            HiveConfig.CONFLICT_TIMEOUT_MINUTES;
    public static final ModConfigSpec.IntValue CONFLICT_HOSTILE_THRESHOLD =
            HiveConfig.CONFLICT_HOSTILE_THRESHOLD;
    public static final ModConfigSpec.IntValue CONFLICT_WAR_THRESHOLD =
            HiveConfig.CONFLICT_WAR_THRESHOLD;
    public static final ModConfigSpec.DoubleValue CONFLICT_TRUCE_MINIMUM_MINUTES =
            HiveConfig.CONFLICT_TRUCE_MINIMUM_MINUTES;

    /**
     * Damage scaling, the AI profile permission mode and world rebirth settings share the same
     * aliasing.
     */
    public static final ModConfigSpec.DoubleValue MIND_GIRL_SPORE_DAMAGE_MULTIPLIER =
            HiveConfig.MIND_GIRL_SPORE_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue MIND_GIRL_SPORE_DIRECT_DAMAGE_CAP =
            HiveConfig.MIND_GIRL_SPORE_DIRECT_DAMAGE_CAP;
    public static final ModConfigSpec.EnumValue<MindAIProfilePermissionMode> AI_PROFILE_PERMISSION_MODE =
            HiveConfig.AI_PROFILE_PERMISSION_MODE;
    public static final ModConfigSpec.BooleanValue ENABLE_WORLD_MIND_REBIRTH =
            HiveConfig.ENABLE_WORLD_MIND_REBIRTH;
    /**
     * Accepted values are the constants of MindLifecycleRules.WorldRebirthMode.
     */
    public static final ModConfigSpec.EnumValue<MindLifecycleRules.WorldRebirthMode> WORLD_MIND_REBIRTH_MODE =
            HiveConfig.WORLD_MIND_REBIRTH_MODE;
    public static final ModConfigSpec.DoubleValue WORLD_MIND_REBIRTH_MINUTES =
            HiveConfig.WORLD_MIND_REBIRTH_MINUTES;

    /**
     * The class is not meant to be instantiated; only its static fields are used.
     */
    private MultiMindConfig() {
    }
}
