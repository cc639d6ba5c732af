/*
 * Builds a raid capability record for a mob by matching its registry id and exact runtime class
 * against known units. Water use also needs a specific navigation class and drowning immunity,
 * digging reads a breaking strength by reflection, and combat units get a score from attack,
 * health, speed and tactical role.
 */
package com.sx.sporeaimod;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.NeoForgeMod;

/** Hardcoded deployable capability facts; water eligibility requires the exact known unit classes. */
public final class WarCoreRaidCapabilityCatalog {
    private WarCoreRaidCapabilityCatalog() {}

    public static final List<String> IDS = SporeUnitCatalog.deployableUnitIds();
    public static WarCoreRaidTerrainRules.Capability describe(Mob mob, int finalCost) {
        // A null mob yields empty id and type, so every check below fails and an all-false,
        // zero-value capability is returned.
        String id = mob == null ? "" : BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        String type = mob == null ? "" : mob.getClass().getName();
        boolean water = id.equals("spore:naiad")
                && type.equals("com.Harbinger.Spore.Sentities.EvolvedInfected.Naiad")
                || id.equals("spore:inf_drowned") && type.equals(
                        "com.Harbinger.Spore.Sentities.BasicInfected.InfectedDrowned");
        if (water) {
            water = mob.getNavigation().getClass().getName().equals(
                    "com.Harbinger.Spore.Sentities.AI.HybridPathNavigation")
                    && !mob.canDrownInFluidType(NeoForgeMod.WATER_TYPE.value());
        }
        // Combat requires the runtime class to equal the catalog's expected combat class for this
        // id.
        boolean combat = !type.isEmpty() && type.equals(SporeUnitCatalog.raidCombatClass(id));
        boolean digger = id.equals("spore:hvindicator")
                && type.equals("com.Harbinger.Spore.Sentities.Hyper.Hvindicator");
        double hardness = 0.0D;
        if (digger) {
            try {
                // Failed reflection or a non-numeric result clears digger and leaves hardness at
                // zero.
                hardness = ((Number) mob.getClass().getMethod("getBreaking").invoke(mob)).doubleValue();
            } catch (ReflectiveOperationException | ClassCastException ignored) { digger = false; }
        }
        if (!Double.isFinite(hardness) || hardness < 0.0D) { digger = false; hardness = 0.0D; }
        double value = 0D;
        if (combat) {
            double damage = mob.getAttributeValue(Attributes.ATTACK_DAMAGE);
            double health = mob.getMaxHealth();
            double speed = mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
            // Example: damage 6, health 300, speed 0.3 and role ordinal 1 give 24 + 40 + 3 + 3 =
            // 70.
            value = damage * 4D + Math.min(health, 200D) * .2D + Math.min(speed, 1D) * 10D
                    + UnitTacticalRoleResolver.effectiveRole(id, HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.get()).ordinal()
                    * 3;
            // Zero damage or a non-finite or non-positive score drops combat status, so the
            // returned value becomes 0.
            combat = damage > 0D && Double.isFinite(value) && value > 0D;
        }
        return new WarCoreRaidTerrainRules.Capability(id, combat, water, hardness, false, false,
                finalCost, combat ? value : 0D);
    }
}
