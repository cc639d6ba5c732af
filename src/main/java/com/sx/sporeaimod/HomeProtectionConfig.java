/*
 * Exposes the home-protection toggle and radius under this class name; both are the same config
 * values defined in HiveConfig, and the class cannot be instantiated.
 */
package com.sx.sporeaimod;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class HomeProtectionConfig {
    public static final ModConfigSpec.BooleanValue ENABLE_HOME_PROTECTION =
            HiveConfig.ENABLE_HOME_PROTECTION;

    public static final ModConfigSpec.IntValue HOME_PROTECTION_RADIUS =
            HiveConfig.HOME_PROTECTION_RADIUS;

    private HomeProtectionConfig() {
    }
}
