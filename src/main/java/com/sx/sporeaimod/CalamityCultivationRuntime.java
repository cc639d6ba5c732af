/*
 * Connects native and managed calamity wombs to the hive nutrient ledger in HiveWorldData.
 * insertNative and insertManaged start a womb through CalamityCultivationTransaction, whose Store
 * supplies nutrients, cooldowns and womb claims. Growth and birth of a managed womb are charged
 * per biomass through CalamityGrowthTransaction and CalamityBirthTransaction, with paid biomass
 * kept in the womb's persistent tag. A womb counts as managed when it is a spore:reconstructor
 * tagged with SporeAIManagedCalamityWomb and a mind id. Join and leave events keep the ledger's
 * womb claim in step with the entity. Untracked protos and unmanaged wombs fall through to plain
 * behaviour.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class CalamityCultivationRuntime {
    private CalamityCultivationRuntime() {
    }

    /**
     * Returns the mind id only when HiveWorldData records this exact entity as that mind's tracked
     * proto; it returns null for client levels and for unaffiliated entities.
     */
    public static UUID trackedNativeMind(Entity proto) {
        if (proto == null || !(proto.level() instanceof ServerLevel level)) {
            return null;
        }
        UUID mindId = MindIdentityManager.peekMindId(proto);
        if (mindId == null) {
            return null;
        }
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        return hive.isTrackedProto(mindId, proto)
                ? mindId
                : null;
    }

    /**
     * Untracked protos start freely; tracked ones must pass AI admission.
     */
    public static boolean canStartNative(Entity proto) {
        UUID mindId = trackedNativeMind(proto);
        return mindId == null || CalamityCultivationAiRuntime.admitNative(proto);
    }

    /**
     * Negative config values are clamped to 0 before reaching the transaction.
     */
    public static boolean canStartManaged(
            ServerLevel level,
            UUID mindId,
            DeploymentPurpose purpose) {
        if (level == null || mindId == null || !supported(purpose)) {
            return false;
        }
        return CalamityCultivationTransaction.canStart(
                mindId,
                Math.max(0, HiveConfig.CALAMITY_WOMB_MINIMUM_NUTRIENTS.get()),
                Math.max(0, HiveConfig.COST_CALAMITY_BASE.get()),
                store(level, purpose));
    }

    /**
     * An untracked proto's womb is added as an ordinary entity. A tracked one is rechecked against
     * the AI rules at insertion time, and a refused womb is discarded.
     */
    public static boolean insertNative(Entity proto, Level rawLevel, Entity womb) {
        UUID mindId = trackedNativeMind(proto);
        if (mindId == null) {
            return rawLevel.addFreshEntity(womb);
        }
        if (!(rawLevel instanceof ServerLevel level) || !(womb instanceof Mob mob)) {
            return false;
        }
        if (!CalamityCultivationAiRuntime.permitsNative(proto)) {
            mob.discard();
            return false;
        }
        boolean inserted = insertManaged(level, mindId, mob, DeploymentPurpose.PERSONAL);
        CalamityCultivationAiRuntime.nativeInserted(proto, inserted);
        return inserted;
    }

    public static boolean insertManaged(
            ServerLevel level,
            UUID mindId,
            Mob womb,
            DeploymentPurpose purpose) {
        if (level == null || mindId == null || womb == null || !supported(purpose)) {
            return false;
        }
        // Only the reconstructor entity type can become a managed womb.
        ResourceLocation wombId = BuiltInRegistries.ENTITY_TYPE.getKey(womb.getType());
        if (!"spore:reconstructor".equals(wombId.toString())) {
            return false;
        }
        // A womb already affiliated with another mind is rejected; an unowned womb, or one owned
        // by this mind, is accepted.
        UUID existingOwner = MindAffiliationManager.getAffiliatedMindId(womb);
        if (existingOwner != null && !mindId.equals(existingOwner)) {
            return false;
        }
        boolean inserted = CalamityCultivationTransaction.start(
                mindId,
                womb.getUUID(),
                Math.max(0, HiveConfig.CALAMITY_WOMB_MINIMUM_NUTRIENTS.get()),
                Math.max(0, HiveConfig.COST_CALAMITY_BASE.get()),
                store(level, purpose),
                () -> {
                    CompoundTag tag = womb.getPersistentData();
                    tag.putBoolean("SporeAIManagedCalamityWomb", true);
                    tag.putUUID("SporeAIManagedWombMind", mindId);
                    tag.putInt("SporeAIManagedWombPaidBiomass", 0);
                    MindAffiliationManager.markLineage(womb, mindId);
                },
                () -> level.addFreshEntity(womb));
        // The womb is discarded on any failed start.
        if (!inserted) {
            womb.discard();
        }
        return inserted;
    }

    public static boolean isManagedWomb(Entity womb) {
        return womb != null
                && womb.level() instanceof ServerLevel
                && managedMind(womb) != null;
    }

    /**
     * Unmanaged wombs grow unchecked. A managed womb whose affiliation no longer matches its
     * tagged mind is blocked, and otherwise growth needs at least one biomass price in nutrients.
     */
    public static boolean canGrowManaged(Entity womb) {
        if (!isManagedWomb(womb)) {
            return true;
        }
        UUID mindId = managedMind(womb);
        if (!mindId.equals(MindAffiliationManager.getAffiliatedMindId(womb))) {
            return false;
        }
        return CalamityGrowthTransaction.canAdvance(
                mindId,
                Math.max(0, HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get()),
                growthStore(womb));
    }

    /**
     * Unmanaged wombs advance directly; a managed womb with mismatched affiliation silently does
     * not advance.
     */
    public static void advanceManagedClock(Entity womb, Runnable advance) {
        if (!isManagedWomb(womb)) {
            advance.run();
            return;
        }
        UUID mindId = managedMind(womb);
        if (!mindId.equals(MindAffiliationManager.getAffiliatedMindId(womb))) {
            return;
        }
        CalamityGrowthTransaction.advanceClock(
                mindId,
                Math.max(0, HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get()),
                growthStore(womb),
                advance);
    }

    /**
     * Managed growth charges only for biomass beyond what the tag records as already paid, then
     * writes the new biomass.
     */
    public static boolean tryGrowManaged(Entity womb, int biomass, Runnable writeBiomass) {
        if (!isManagedWomb(womb)) {
            writeBiomass.run();
            return true;
        }
        UUID mindId = managedMind(womb);
        if (!mindId.equals(MindAffiliationManager.getAffiliatedMindId(womb))) {
            return false;
        }
        return CalamityGrowthTransaction.attempt(
                mindId,
                Math.max(0, womb.getPersistentData()
                        .getInt("SporeAIManagedWombPaidBiomass")),
                biomass,
                Math.max(0, HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get()),
                growthStore(womb),
                writeBiomass);
    }

    private static CalamityGrowthTransaction.Store growthStore(Entity womb) {
        // The cast holds because every caller first passes isManagedWomb, which requires a
        // ServerLevel.
        ServerLevel level = (ServerLevel) womb.level();
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        return new CalamityGrowthTransaction.Store() {
            @Override
            public int nutrients(UUID exactMind) {
                return hive.getMindInfectionPoints(exactMind);
            }

            @Override
            public boolean debit(UUID exactMind, int amount) {
                return hive.tryDeductMindInfectionPoints(exactMind, amount);
            }

            // The sum is taken in long and capped: 2,147,483,000 + 1,000 becomes 2,147,483,647
            // instead of wrapping negative.
            @Override
            public void refund(UUID exactMind, int amount) {
                hive.setMindInfectionPoints(
                        exactMind,
                        (int) Math.min(
                                Integer.MAX_VALUE,
                                (long) hive.getMindInfectionPoints(exactMind)
                                        + amount));
            }

            @Override
            public void recordPaid(int biomass) {
                womb.getPersistentData().putInt(
                        "SporeAIManagedWombPaidBiomass",
                        biomass);
            }
        };
    }

    /**
     * The womb must be managed and still affiliated with its tagged mind, and the child must be
     * unowned or owned by the same mind. Birth is charged from the paid biomass towards
     * targetBiomass; the finally block discards the child whenever it was not inserted, including
     * when an exception is thrown.
     */
    public static boolean insertChild(Entity womb, Entity child, int targetBiomass) {
        if (womb == null
                || child == null
                || !(womb.level() instanceof ServerLevel level)) {
            return false;
        }
        UUID mindId = managedMind(womb);
        if (mindId == null || !mindId.equals(MindAffiliationManager.getAffiliatedMindId(womb))) {
            return false;
        }
        UUID childOwner = MindAffiliationManager.getAffiliatedMindId(child);
        if (childOwner != null && !mindId.equals(childOwner)) {
            return false;
        }
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        CompoundTag tag = womb.getPersistentData();
        int paid = Math.max(0, tag.getInt("SporeAIManagedWombPaidBiomass"));
        int price = Math.max(0, HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get());
        boolean inserted = false;
        try {
            inserted = CalamityBirthTransaction.attempt(
                    mindId,
                    paid,
                    targetBiomass,
                    price,
                    new CalamityBirthTransaction.Store() {
                        @Override
                        public boolean debit(UUID exactMind, int amount) {
                            return hive.tryDeductMindInfectionPoints(
                                    exactMind,
                                    amount);
                        }

                        @Override
                        public void refund(UUID exactMind, int amount) {
                            hive.setMindInfectionPoints(
                                    exactMind,
                                    (int) Math.min(
                                            Integer.MAX_VALUE,
                                            (long) hive.getMindInfectionPoints(
                                                    exactMind) + amount));
                        }

                        @Override
                        public void recordPaid(int biomass) {
                            tag.putInt("SporeAIManagedWombPaidBiomass", biomass);
                        }
                    },
                    () -> MindLineageManager.inheritChild(womb, child),
                    () -> level.addFreshEntity(child));
            // When the womb carries a requester id, that player's calamity-support achievement is
            // credited with the child's entity type.
            if (inserted && tag.hasUUID(CalamityDeploymentService.REQUESTER_TAG)) {
                MindWarAchievementManager.onRequestedCalamitySupportSucceeded(
                        level.getServer().getPlayerList().getPlayer(tag.getUUID(CalamityDeploymentService.REQUESTER_TAG)),
                        true, new CalamityDeploymentService.Runtime.Result(true,
                                BuiltInRegistries.ENTITY_TYPE.getKey(child.getType()).toString(), 0));
            }
            return inserted;
        } finally {
            if (!inserted) {
                child.discard();
            }
        }
    }

    /**
     * The ledger claim is checked first. Failing that, every entity in every dimension is scanned,
     * so the cost grows with the number of loaded entities.
     */
    public static boolean hasManagedWomb(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) {
            return false;
        }
        if (HiveWorldData.get(level.getServer().overworld())
                .getManagedWombId(mindId) != null) {
            return true;
        }
        for (ServerLevel dimension : level.getServer().getAllLevels()) {
            for (Entity entity : dimension.getAllEntities()) {
                if (entity.isAlive() && mindId.equals(managedMind(entity))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs at lowest priority and skips cancelled joins, so a claim is recorded only for a womb
     * that actually joins.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event == null
                || event.isCanceled()
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        UUID mindId = managedMind(event.getEntity());
        if (mindId == null) {
            return;
        }
        HiveWorldData.get(level.getServer().overworld())
                .claimManagedWomb(mindId, event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event == null
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity womb = event.getEntity();
        UUID mindId = managedMind(womb);
        if (mindId == null) {
            return;
        }
        Entity.RemovalReason reason = womb.getRemovalReason();
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        // A destroying removal, such as being killed or discarded, releases the claim; unloading
        // or other non-destroying removals keep it claimed.
        if (reason != null && reason.shouldDestroy()) {
            hive.releaseManagedWomb(mindId, womb.getUUID());
        } else {
            hive.claimManagedWomb(mindId, womb.getUUID());
        }
    }

    /**
     * Requires both the reconstructor type and the managed flag with a mind id; either missing
     * gives null.
     */
    private static UUID managedMind(Entity entity) {
        if (entity == null
                || !"spore:reconstructor".equals(
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString())) {
            return null;
        }
        CompoundTag tag = entity.getPersistentData();
        return tag.getBoolean("SporeAIManagedCalamityWomb")
                && tag.hasUUID("SporeAIManagedWombMind")
                ? tag.getUUID("SporeAIManagedWombMind")
                : null;
    }

    /**
     * Only PERSONAL and WAR purposes are handled; every other purpose is refused.
     */
    private static boolean supported(DeploymentPurpose purpose) {
        return purpose == DeploymentPurpose.PERSONAL
                || purpose == DeploymentPurpose.WAR;
    }

    private static CalamityCultivationTransaction.Store store(
            ServerLevel level,
            DeploymentPurpose purpose) {
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        // Game time is taken once when the store is created, so cooldown checks and new cooldowns
        // use the same tick.
        long now = level.getGameTime();
        return new CalamityCultivationTransaction.Store() {
            @Override
            public int nutrients(UUID mindId) {
                return hive.getMindInfectionPoints(mindId);
            }

            @Override
            public boolean cooldownReady(UUID mindId) {
                return CalamityDeploymentService.cooldownReady(
                        purpose,
                        now,
                        hive.getCalamityCooldownUntil(mindId),
                        hive.getWarCalamityCooldownUntil(mindId));
            }

            @Override
            public boolean hasWomb(UUID mindId) {
                return CalamityCultivationRuntime.hasManagedWomb(level, mindId);
            }

            @Override
            public boolean claimWomb(UUID mindId, UUID wombId) {
                return hive.claimManagedWomb(mindId, wombId);
            }

            @Override
            public void releaseWomb(UUID mindId, UUID wombId) {
                hive.releaseManagedWomb(mindId, wombId);
            }

            @Override
            public boolean debit(UUID mindId, int amount) {
                return hive.tryDeductMindInfectionPoints(mindId, amount);
            }

            @Override
            public void refund(UUID mindId, int amount) {
                hive.setMindInfectionPoints(
                        mindId,
                        (int) Math.min(
                                Integer.MAX_VALUE,
                                (long) hive.getMindInfectionPoints(mindId)
                                        + amount));
            }

            @Override
            public void startCooldown(UUID mindId) {
                // Minutes are converted to ticks at 20 per second; for example, 5 minutes sets the
                // cooldown 6,000 ticks after now. WAR and other purposes write separate cooldown
                // fields.
                if (purpose == DeploymentPurpose.WAR) {
                    hive.setWarCalamityCooldownUntil(
                            mindId,
                            now + HiveConfig.WAR_CALAMITY_COOLDOWN_MINUTES.get()
                                    * 60L * 20L);
                } else {
                    hive.setCalamityCooldownUntil(
                            mindId,
                            now + HiveConfig.CALAMITY_COOLDOWN_MINUTES.get()
                                    * 60L * 20L);
                }
            }
        };
    }
}
