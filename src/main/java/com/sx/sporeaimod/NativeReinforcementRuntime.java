/*
 * Inserts a reinforcement pod spawned by a parent entity. A parent with no tracked native mind
 * goes straight to MindLineageManager. A tracked one first pays its mind's infection points for
 * the pod and its stored unit. If insertion fails and the pod isn't in the level, the cost is
 * refunded.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class NativeReinforcementRuntime {
    private NativeReinforcementRuntime() {}

    public static boolean insert(Entity parent, Level rawLevel, Entity pod) {
        UUID mind = CalamityCultivationRuntime.trackedNativeMind(parent);
        if (mind == null) return MindLineageManager.insertNativeOffspring(rawLevel, parent, pod);
        // Charging happens only on the server thread, in the parent's own level.
        if (!(rawLevel instanceof ServerLevel level) || parent.level() != level || !level.getServer().isSameThread())
            return false;
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        String stored = storedUnit(pod);
        ResourceLocation id = ResourceLocation.tryParse(stored);
        // The pod is dropped before anything is charged when the stored unit is not a registered
        // spore entity.
        if (!parent.isAlive() || id == null || !id.getNamespace().equals("spore")
                || !BuiltInRegistries.ENTITY_TYPE.containsKey(id))
            { pod.discard(); return false; }
        // The sum is done in long and capped at Integer.MAX_VALUE so two large costs can't
        // overflow.
        int cost = (int) Math.min(Integer.MAX_VALUE, (long) UnitNutrientCostService.cost("spore:verva")
                + UnitNutrientCostService.cost(stored));
        if (!hive.tryDeductMindInfectionPoints(mind, cost)) { pod.discard(); return false; }
        boolean inserted = false;
        try {
            inserted = MindLineageManager.insertNativeOffspring(level, parent, pod);
            return inserted;
        } finally {
            // Refund the deducted points when the pod never made it into the level.
            if (!inserted && level.getEntity(pod.getUUID()) != pod) {
                pod.discard();
                // The refund adds the cost back and is capped the same way as the charge.
                hive.setMindInfectionPoints(mind, (int) Math.min(Integer.MAX_VALUE, (long)
                        hive.getMindInfectionPoints(mind) + cost));
            }
        }
    }

    private static String storedUnit(Entity pod) {
        // Only pods of this exact class name are read; the STORED_MOB key is a static field
        // fetched by reflection. Any failure returns the same empty string as a non-matching pod.
        if (pod == null || !pod.getClass().getName().equals(
                "com.Harbinger.Spore.Sentities.Organoids.Verwa")) return "";
        try {
            EntityDataAccessor<String> key = (EntityDataAccessor<String>) pod.getClass()
                    .getField("STORED_MOB").get(null);
            return pod.getEntityData().get(key);
        } catch (ReflectiveOperationException | ClassCastException invalid) {
            return "";
        }
    }
}
