/*
 * Adapts the hive's world data to the mind nutrient account, reading a mind's infection points and
 * attempting deductions from them. A null mind id throws NullPointerException before the data is
 * touched.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HiveWorldData;

import java.util.Objects;
import java.util.UUID;

public final class HiveMindNutrientAccount implements MindNutrientPower.Account {
    private final HiveWorldData data;

    public HiveMindNutrientAccount(HiveWorldData data) {
        this.data = Objects.requireNonNull(data, "data");
    }

    @Override
    public int points(UUID mindId) {
        return data.getMindInfectionPoints(Objects.requireNonNull(mindId, "mindId"));
    }

    @Override
    public boolean tryDeduct(UUID mindId, int amount) {
        return data.tryDeductMindInfectionPoints(Objects.requireNonNull(mindId, "mindId"), amount);
    }
}
