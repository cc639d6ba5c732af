/*
 * Lets an affiliated player ride and steer certain "spore" entity types and trigger a mounted
 * skill, with the server holding the authoritative state. Static maps keyed by mount UUID record
 * the rider, the mount's earlier no-AI flag, the head-seat choice and the last skill time; the
 * client keeps its own copies keyed by network ID or UUID, filled from payloads. A ride begins in
 * onInteract, each server tick onVehicleTick checks it and steers the mount from the rider's
 * input, and onMount or a failed check ends it through clearMount, which restores AI and tells
 * trackers. Rider placement and skill use are entered from outside through the public methods.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.mixin.LivingEntityInputAccessor;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "spore_ai")
public final class SporeRideManager {
    /**
     * Added when a ride starts. onVehicleTick removes it and re-enables AI on any entity that
     * still carries it without an ACTIVE_RIDERS entry, which covers a tag that outlived the
     * in-memory maps.
     */
    private static final String MOUNT_TAG = "spore_ai_player_mount";
    /**
     * Keyed by entity type path, checked only under the "spore" namespace by seatFor. topClearance
     * is added above the bounding box top; foreAftRatio times the mount's width gives the offset
     * along its facing, so with width 4 and -0.08 the rider sits 0.32 blocks behind the centre.
     */
    private static final Map<String, SeatProfile> SEATS = Map.ofEntries(
            Map.entry("sieger", new SeatProfile(0.06D, -0.08D, TravelType.LAND)),
            Map.entry("howitzer", new SeatProfile(0.10D, -0.10D, TravelType.LAND)),
            Map.entry("stahl", new SeatProfile(0.06D, -0.08D, TravelType.LAND)),
            Map.entry("hohlfresser", new SeatProfile(0.08D, -0.12D, TravelType.LAND)),
            Map.entry("gazenbreacher", new SeatProfile(0.08D, -0.10D, TravelType.WATER)),
            Map.entry("kraken", new SeatProfile(0.12D, -0.18D, TravelType.WATER)),
            Map.entry("leviathan", new SeatProfile(0.10D, -0.16D, TravelType.WATER)),
            Map.entry("hindenburg", new SeatProfile(0.14D, -0.12D, TravelType.AIR)),
            Map.entry("verfall", new SeatProfile(0.12D, -0.14D, TravelType.AIR))
    );

    private static final Set<String> KRAKEN_IDS = Set.of("kraken", "grakensenker");
    /**
     * Server state mapping mount UUID to rider UUID. An entry here is what makes a ride "manual"
     * for isManualRider and onVehicleTick.
     */
    private static final Map<UUID, UUID> ACTIVE_RIDERS = new ConcurrentHashMap<>();
    /**
     * The mount's no-AI flag before the ride, restored by clearMount so a mount that was already
     * AI-less stays that way.
     */
    private static final Map<UUID, Boolean> PREVIOUS_NO_AI = new ConcurrentHashMap<>();
    /**
     * Client mirror mapping vehicle network ID to rider network ID, filled by
     * handleClientMountSync.
     */
    private static final Map<Integer, Integer> CLIENT_RIDERS = new ConcurrentHashMap<>();
    /**
     * Holds players whose dismount onVehicleTick is forcing, so onMount does not cancel it as a
     * sneak-to-descend press.
     */
    private static final Set<UUID> FORCED_DISMOUNTS = ConcurrentHashMap.newKeySet();
    /**
     * Game time of each mount's last successful skill, read against skillCooldownTicks.
     */
    private static final Map<UUID, java.lang.Long> LAST_SKILL_USE = new ConcurrentHashMap<>();
    /**
     * until is the last game tick at which the humanoid head seat still counts; past it the rider
     * falls back to the normal seat.
     */
    private record HeadSeatState(boolean enabled, long until) {}
    private static final Map<UUID, HeadSeatState> HEAD_SEATS = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> CLIENT_HEAD_SEATS = new ConcurrentHashMap<>();

    /**
     * Each check must pass: the payload's entity ID and UUID must both match the rider's current
     * vehicle, and the ride must be manual, affiliated and have a seat profile. A stored state
     * expires 60 ticks (3 seconds) after it is accepted, so the client has to keep resending it to
     * hold the head seat.
     */
    public static void acceptHeadSeat(ServerPlayer rider, CalamitySeatPayloads.Seat state) {
        Entity vehicle = rider.getVehicle();
        if (vehicle == null || vehicle.getId() != state.entityId()
                || !vehicle.getUUID().equals(state.uuid())
                || !isManualRider(vehicle, rider)
                || !canRideAffiliatedCalamity(vehicle, rider)
                || seatFor(vehicle) == null) return;
        HeadSeatState previous = HEAD_SEATS.put(vehicle.getUUID(),
                new HeadSeatState(state.humanoid(), vehicle.level().getGameTime() + 60L));
        // Logs only when the system property is set and the state is new or has flipped, so
        // repeated refreshes do not flood the log.
        if (Boolean.getBoolean("sporeai.ysmAnimationProbe")
                && (previous == null || previous.enabled() != state.humanoid())) {
            LogUtils.getLogger().info("CALAMITY_HEAD_SEAT accepted type={} humanoid={}",
                    BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType()), state.humanoid());
        }
        // Relays the accepted payload to trackers and the rider, which fills CLIENT_HEAD_SEATS on
        // their side.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(vehicle, state);
    }

    public static void clientHeadSeat(CalamitySeatPayloads.Seat state) {
        CLIENT_HEAD_SEATS.put(state.uuid(), state.humanoid());
    }

    public static void clearClientHeadSeats() { CLIENT_HEAD_SEATS.clear(); }

    private SporeRideManager() {}

    /**
     * All three conditions must hold: the mount's affiliated mind is the player's active mind, any
     * helper owner is this player, and a protective bond links player and mind. It is rechecked
     * every tick, so losing any of them ends the ride.
     */
    private static boolean canRideAffiliatedCalamity(Entity mount, ServerPlayer player) {
        UUID owner = MindAffiliationManager.getAffiliatedMindId(mount);
        if (owner == null || !owner.equals(MindIdentityManager.resolveActiveMind(player))) return false;
        UUID helperOwner = MindIdentityManager.getHelperOwnerPlayerId(mount);
        if (helperOwner != null && !helperOwner.equals(player.getUUID())) return false;
        return HivemindAIController.hasProtectiveBond(player, owner);
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND
                || player.isShiftKeyDown()) return;
        if (!player.getMainHandItem().isEmpty()) return;
        if (!(event.getTarget() instanceof Mob mount) || seatFor(mount) == null) return;

        if (!HiveConfig.ENABLE_SPORE_MOUNTS.get()) {
            player.displayClientMessage(Component.translatable("spore_ai.mount.disabled"), true);
        } else if (!canRideAffiliatedCalamity(mount, player)) {
            player.displayClientMessage(Component.translatable("spore_ai.mount.untrusted"), true);
        } else if (!mount.isVehicle() && !player.isPassenger()) {
            // The rider is recorded before startRiding so isManualRider is already true while the
            // mount event fires, which keeps onMount's kraken branch from cancelling this ride.
            ACTIVE_RIDERS.put(mount.getUUID(), player.getUUID());
            PREVIOUS_NO_AI.put(mount.getUUID(), mount.isNoAi());
            mount.addTag(MOUNT_TAG);
            mount.setTarget(null);
            mount.getNavigation().stop();
            // AI is switched off so the mob's own goals do not fight the rider's steering;
            // PREVIOUS_NO_AI lets clearMount undo it.
            mount.setNoAi(true);
            if (player.startRiding(mount, true)) {
                syncMount(mount, player, true);
                MindRideVerfallAchievementManager.onRideStarted(player, mount);
                player.displayClientMessage(Component.translatable("spore_ai.mount.started"), true);
            } else {
                // Undoes the entries, tag and AI change made above when mounting is refused.
                clearMount(mount);
            }
        } else {
            player.displayClientMessage(Component.translatable("spore_ai.mount.occupied"), true);
        }
        // Every handled click is consumed with SUCCESS, including refusals, so no vanilla
        // interaction runs on the mount.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer observer)) return;
        Entity vehicle = event.getTarget();
        UUID riderId = ACTIVE_RIDERS.get(vehicle.getUUID());
        if (riderId == null) return;
        Entity rider = vehicle.getFirstPassenger();
        if (rider != null && rider.getUUID().equals(riderId)) {
            PacketDistributor.sendToPlayer(observer,
                    new Sporeai.SyncMountPayload(vehicle.getId(), rider.getId(), true));
        }
    }

    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        if (!(event.getEntityMounting() instanceof ServerPlayer player)) return;
        Entity vehicle = event.getEntityBeingMounted();
        if (vehicle == null) return;
        if (event.isDismounting()) {
            if (isManualRider(vehicle, player)) {
                SeatProfile seat = seatFor(vehicle);
                boolean jumping = ((LivingEntityInputAccessor) player).sporeAi$isJumping();
                boolean forced = FORCED_DISMOUNTS.contains(player.getUUID());
                // Sneak is the descend control on water and air mounts, so it must not dismount there.
                if (!forced && seat != null && seat.travelType != TravelType.LAND
                        && player.isAlive() && player.isShiftKeyDown() && !jumping) {
                    event.setCanceled(true);
                    return;
                }
                clearMount(vehicle);
            }
            return;
        }
        if (isKraken(vehicle) && HivemindAIController.hasProtectiveBond(player) && !isManualRider(vehicle, player)) {
            event.setCanceled(true);
            if (vehicle instanceof Mob mob) mob.setTarget(null);
        }
    }

    @SubscribeEvent
    public static void onVehicleTick(EntityTickEvent.Post event) {
        Entity vehicle = event.getEntity();
        UUID riderId = ACTIVE_RIDERS.get(vehicle.getUUID());
        if (riderId == null) {
            if (!vehicle.level().isClientSide && vehicle.getTags().contains(MOUNT_TAG)) {
                vehicle.removeTag(MOUNT_TAG);
                // Here AI is re-enabled outright rather than restored from PREVIOUS_NO_AI.
                if (vehicle instanceof Mob mob) mob.setNoAi(false);
            }
            return;
        }
        if (vehicle.level().isClientSide) return;
        Entity passenger = vehicle.getFirstPassenger();
        // The ride ends if the passenger is missing, is not the recorded player, has died, or is
        // no longer affiliated.
        if (!(passenger instanceof ServerPlayer rider) || !rider.getUUID().equals(riderId)
                || !rider.isAlive() || !canRideAffiliatedCalamity(vehicle, rider)) {
            if (passenger != null) {
                // Marking the dismount as forced keeps onMount from cancelling it; the finally
                // block clears the mark even if stopRiding throws.
                FORCED_DISMOUNTS.add(passenger.getUUID());
                try {
                    passenger.stopRiding();
                } finally {
                    FORCED_DISMOUNTS.remove(passenger.getUUID());
                }
            }
            clearMount(vehicle);
            return;
        }
        if (!(vehicle instanceof Mob mob)) return;
        SeatProfile seat = seatFor(mob);
        if (seat == null) return;

        // Reasserted every tick, since a mob can lose its target or path while being ridden.
        if (!mob.isNoAi()) mob.setNoAi(true);
        mob.setTarget(null);
        mob.getNavigation().stop();

        // zza and xxa are the rider's forward and sideways movement input, each from -1 to 1.
        float forward = rider.zza;
        float strafe = rider.xxa;
        boolean ascending = ((LivingEntityInputAccessor) rider).sporeAi$isJumping();
        boolean descending = rider.isShiftKeyDown();
        boolean hasVerticalInput = seat.travelType != TravelType.LAND && (ascending || descending);
        // With no input, land mounts keep their vertical velocity so gravity still acts, while
        // water and air mounts have it zeroed so they hover in place.
        if (Math.abs(forward) < 0.01F && Math.abs(strafe) < 0.01F && !hasVerticalInput) {
            Vec3 current = mob.getDeltaMovement();
            double vertical = seat.travelType == TravelType.LAND ? current.y : 0.0D;
            mob.setDeltaMovement(0.0D, vertical, 0.0D);
            return;
        }

        float yaw = rider.getYRot();
        mob.setYRot(yaw);
        mob.setYHeadRot(yaw);

        double yawRad = Math.toRadians(yaw);
        // Yaw 0 gives forward (0,0,1) and strafe (1,0,0); yaw 90 gives forward (-1,0,0). Strafe is
        // scaled by 0.75, so full forward plus full strafe has length 1.25 and is normalized back
        // to 1.
        Vec3 forwardVec = new Vec3(-Math.sin(yawRad), 0.0D, Math.cos(yawRad));
        Vec3 strafeVec = new Vec3(Math.cos(yawRad), 0.0D, Math.sin(yawRad));
        Vec3 horizontal = forwardVec.scale(forward).add(strafeVec.scale(strafe * 0.75D));
        if (horizontal.lengthSqr() > 1.0D) horizontal = horizontal.normalize();

        // Land mounts are moved 0.34 blocks per tick straight through move(), so yaw 0 with full
        // forward moves (0,0,0.34). Horizontal velocity is then zeroed so no momentum carries
        // over, while y is kept for gravity.
        if (seat.travelType == TravelType.LAND) {
            Vec3 current = mob.getDeltaMovement();
            double speed = 0.34D;
            mob.move(MoverType.SELF, new Vec3(horizontal.x * speed, 0.0D, horizontal.z * speed));
            mob.setDeltaMovement(0.0D, current.y, 0.0D);
            mob.hasImpulse = true;
        } else {
            // Air moves 0.48 and water 0.36 per tick, with jump and sneak adding a full step up or
            // down. Velocity is zeroed afterwards so the mount does not drift between ticks.
            double speed = seat.travelType == TravelType.AIR ? 0.48D : 0.36D;
            double vertical = ascending ? 1.0D : descending ? -1.0D : 0.0D;
            mob.move(MoverType.SELF, new Vec3(horizontal.x * speed, vertical * speed, horizontal.z * speed));
            mob.setDeltaMovement(Vec3.ZERO);
            mob.hasImpulse = true;
        }
    }

    /**
     * Returns true only when it has placed the passenger itself. On the client the humanoid choice
     * comes from the mirrored flag; on the server it comes from a state that is enabled and not
     * yet expired.
     */
    public static boolean positionManualRider(Entity vehicle, Entity passenger) {
        if (!isManualRider(vehicle, passenger)) return false;
        SeatProfile seat = seatFor(vehicle);
        if (seat == null) return false;
        HeadSeatState head = HEAD_SEATS.get(vehicle.getUUID());
        boolean humanoid = vehicle.level().isClientSide
                ? CLIENT_HEAD_SEATS.getOrDefault(vehicle.getUUID(), false)
                : head != null && head.enabled() && head.until() >= vehicle.level().getGameTime();
        double headHeight = CalamityHeadSeat.height(BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType()).getPath());
        // The head seat is used only when CalamityHeadSeat reports a positive height for this
        // type; otherwise the seat profile decides.
        if (humanoid && headHeight > 0.0D) {
            passenger.setPos(vehicle.getX(), vehicle.getY() + headHeight, vehicle.getZ());
            return true;
        }
        // Uses the same yaw vector as steering. With width 4, ratio -0.12 and yaw 0, z shifts by
        // -0.48, and y sits at the box top plus topClearance.
        double yaw = Math.toRadians(vehicle.getYRot());
        double foreAft = vehicle.getBbWidth() * seat.foreAftRatio;
        double x = vehicle.getX() - Math.sin(yaw) * foreAft;
        double z = vehicle.getZ() + Math.cos(yaw) * foreAft;
        double y = vehicle.getBoundingBox().maxY + seat.topClearance;
        passenger.setPos(x, y, z);
        return true;
    }

    /**
     * When the server map has an entry for the vehicle, that entry decides. Otherwise only a
     * client-side world falls back to the network-ID mirror, with Integer.MIN_VALUE standing in
     * for a missing entry.
     */
    public static boolean isManualRider(Entity vehicle, Entity passenger) {
        if (vehicle == null || !(passenger instanceof Player)) return false;
        UUID rider = ACTIVE_RIDERS.get(vehicle.getUUID());
        if (rider != null) return rider.equals(passenger.getUUID());
        return vehicle.level().isClientSide
                && CLIENT_RIDERS.getOrDefault(vehicle.getId(), Integer.MIN_VALUE) == passenger.getId();
    }

    public static void handleClientMountSync(int vehicleId, int riderId, boolean mounted) {
        if (mounted) {
            CLIENT_RIDERS.put(vehicleId, riderId);
        } else {
            CLIENT_RIDERS.remove(vehicleId);
        }
    }

    /**
     * The vehicle is looked up by network ID and must be both the rider's current vehicle and a
     * manual ride.
     */
    public static void useMountedSkill(ServerPlayer rider, int vehicleId) {
        if (!HiveConfig.ENABLE_MOUNT_SKILLS.get()) {
            rider.displayClientMessage(Component.translatable("spore_ai.mount.skill.disabled"), true);
            return;
        }
        Entity vehicle = rider.level().getEntity(vehicleId);
        if (!(vehicle instanceof Mob mount) || rider.getVehicle() != mount || !isManualRider(mount, rider)) return;
        SeatProfile seat = seatFor(mount);
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mount.getType());
        if (seat == null || id == null) return;

        long now = rider.serverLevel().getGameTime();
        int cooldown = skillCooldownTicks(id.getPath());
        java.lang.Long lastUse = LAST_SKILL_USE.get(mount.getUUID());
        if (lastUse != null) {
            // A stored time later than now, for example after the world's game time went back, is
            // discarded instead of blocking skills.
            if (lastUse > now) {
                LAST_SKILL_USE.remove(mount.getUUID());
            } else {
                // The remaining time is shown in whole seconds, rounded up: 41 ticks left gives
                // (41+19)/20 = 3.
                long remaining = lastUse + cooldown - now;
                if (remaining > 0L) {
                    rider.displayClientMessage(Component.translatable(
                            "spore_ai.mount.skill.cooldown", (remaining + 19L) / 20L), true);
                    return;
                }
            }
        }

        // The target is found before branching. "stahl" uses it only as an extra hit, while every
        // other type needs both a RangedAttackMob and a target.
        LivingEntity target = findSkillTarget(rider, mount, skillRange(id.getPath()));
        boolean used;
        if ("stahl".equals(id.getPath())) {
            used = useStahlCharge(rider, mount, target);
        } else if (!(mount instanceof RangedAttackMob ranged)) {
            rider.displayClientMessage(Component.translatable("spore_ai.mount.skill.unsupported"), true);
            return;
        } else if (target == null) {
            rider.displayClientMessage(Component.translatable("spore_ai.mount.skill.no_target"), true);
            return;
        } else {
            // The target is set only around the attack and cleared in finally, so even a throwing
            // attack leaves the AI-less mount without a target.
            try {
                mount.setTarget(target);
                ranged.performRangedAttack(target, 1.0F);
                used = true;
            } catch (RuntimeException exception) {
                Sporeai.LOGGER.warn("Failed to execute native mounted skill for {}", id, exception);
                rider.displayClientMessage(Component.translatable("spore_ai.mount.skill.failed"), true);
                return;
            } finally {
                mount.setTarget(null);
            }
        }
        // The cooldown starts only after a successful skill; a refused charge or a failed attack
        // leaves it unset.
        if (used) {
            LAST_SKILL_USE.put(mount.getUUID(), now);
            MindRideVerfallAchievementManager.onMountedSkillUsed(rider, mount);
            rider.displayClientMessage(Component.translatable("spore_ai.mount.skill.used",
                    Component.translatable("spore_ai.mount.skill." + id.getPath())), true);
        }
    }

    /**
     * Returns false without moving when the rider looks nearly straight up or down, since the
     * horizontal part of the look vector is then too short to normalize. The charge moves the
     * mount 3.5 blocks with collision and hits every valid entity within 4 blocks of its box; an
     * aimed target within 8 blocks (64 squared) may be hit a second time.
     */
    private static boolean useStahlCharge(ServerPlayer rider, Mob mount, LivingEntity aimedTarget) {
        Vec3 direction = rider.getLookAngle();
        Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
        if (horizontal.lengthSqr() < 0.01D) return false;
        horizontal = horizontal.normalize();
        mount.move(MoverType.SELF, horizontal.scale(3.5D));
        java.util.List<LivingEntity> targets = rider.serverLevel().getEntitiesOfClass(LivingEntity.class,
                mount.getBoundingBox().inflate(4.0D),
                entity -> isValidSkillTarget(entity, rider, mount));
        for (LivingEntity target : targets) mount.doHurtTarget(target);
        if (aimedTarget != null && aimedTarget.isAlive() && mount.distanceToSqr(aimedTarget) <= 64.0D) {
            mount.doHurtTarget(aimedTarget);
        }
        return true;
    }

    /**
     * Sweeps a box along the look ray, then projects each candidate's centre onto that ray.
     * Candidates behind the eye or beyond the range are dropped, as are those whose sideways miss
     * exceeds max(1.5, 0.75 × width) or that the rider cannot see.
     */
    private static LivingEntity findSkillTarget(ServerPlayer rider, Mob mount, double range) {
        Vec3 origin = rider.getEyePosition();
        Vec3 look = rider.getLookAngle().normalize();
        AABB search = rider.getBoundingBox().expandTowards(look.scale(range)).inflate(4.0D);
        java.util.List<LivingEntity> entities = rider.serverLevel().getEntitiesOfClass(LivingEntity.class, search,
                entity -> isValidSkillTarget(entity, rider, mount));
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity candidate : entities) {
            Vec3 relative = candidate.getBoundingBox().getCenter().subtract(origin);
            double alongRay = relative.dot(look);
            if (alongRay < 0.0D || alongRay > range) continue;
            double missDistance = relative.subtract(look.scale(alongRay)).length();
            double tolerance = Math.max(1.5D, candidate.getBbWidth() * 0.75D);
            if (missDistance > tolerance || !rider.hasLineOfSight(candidate)) continue;
            // Miss distance outweighs distance along the ray: a miss of 0.5 at 30 blocks scores
            // 5.3 and beats a miss of 1.0 at 5 blocks, which scores 10.05.
            double score = missDistance * 10.0D + alongRay * 0.01D;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Excludes dead entities, the rider, the mount, any player, humanoid minds, spore entities and
     * anything tagged spore_helper.
     */
    private static boolean isValidSkillTarget(LivingEntity entity, ServerPlayer rider, Mob mount) {
        return entity.isAlive() && entity != rider && entity != mount && !(entity instanceof Player)
                && !(entity instanceof HumanoidMindEntity) && !HiveBrain.isSporeEntity(entity)
                && !entity.getTags().contains("spore_helper");
    }

    /**
     * Values are game ticks, so at 20 ticks per second 40 is 2 seconds and 100 is 5.
     */
    private static int skillCooldownTicks(String path) {
        return switch (path) {
            case "stahl" -> 40;
            case "hohlfresser", "gazenbreacher", "verfall" -> 60;
            case "howitzer", "hindenburg" -> 100;
            default -> 80;
        };
    }

    /**
     * Range in blocks along the look ray for findSkillTarget; unlisted types get 16.
     */
    private static double skillRange(String path) {
        return switch (path) {
            case "howitzer", "hindenburg", "verfall" -> 64.0D;
            case "sieger", "leviathan" -> 48.0D;
            case "hohlfresser", "gazenbreacher", "kraken" -> 32.0D;
            default -> 16.0D;
        };
    }

    /**
     * Returns null for any namespace other than "spore" and for any path not in SEATS. Every entry
     * point uses this null as its "not rideable" check.
     */
    private static SeatProfile seatFor(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id == null || !"spore".equals(id.getNamespace()) ? null : SEATS.get(id.getPath());
    }

    private static boolean isKraken(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && "spore".equals(id.getNamespace()) && KRAKEN_IDS.contains(id.getPath());
    }

    /**
     * The head-seat reset and the unmount payload are sent while ACTIVE_RIDERS still holds the
     * entry, because the rider UUID is read from it. A rider ID of -1 is sent when the current
     * passenger is not the recorded rider.
     */
    private static void clearMount(Entity vehicle) {
        HEAD_SEATS.remove(vehicle.getUUID());
        if (!vehicle.level().isClientSide) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(vehicle,
                    new CalamitySeatPayloads.Seat(vehicle.getId(), vehicle.getUUID(), false));
        }
        UUID riderUuid = ACTIVE_RIDERS.get(vehicle.getUUID());
        Entity rider = vehicle.getFirstPassenger();
        if (riderUuid != null && !vehicle.level().isClientSide) {
            int riderEntityId = rider != null && riderUuid.equals(rider.getUUID()) ? rider.getId() : -1;
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(vehicle,
                    new Sporeai.SyncMountPayload(vehicle.getId(), riderEntityId, false));
        }
        ACTIVE_RIDERS.remove(vehicle.getUUID());
        vehicle.removeTag(MOUNT_TAG);
        if (vehicle instanceof Mob mob) {
            // Restores the saved flag, defaulting to AI enabled when nothing was saved.
            boolean wasNoAi = PREVIOUS_NO_AI.getOrDefault(vehicle.getUUID(), false);
            mob.setNoAi(wasNoAi);
            mob.getNavigation().stop();
        }
        PREVIOUS_NO_AI.remove(vehicle.getUUID());
    }

    /**
     * Sends only from a server-side world, to the mount's trackers and to the mount itself.
     */
    private static void syncMount(Entity vehicle, Entity rider, boolean mounted) {
        if (!vehicle.level().isClientSide) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(vehicle,
                    new Sporeai.SyncMountPayload(vehicle.getId(), rider.getId(), mounted));
        }
    }

    /**
     * LAND moves with gravity and has no vertical control; WATER and AIR use jump and sneak to
     * climb and descend, differ only in speed, and turn sneak into a descend key instead of a
     * dismount.
     */
    private enum TravelType { LAND, WATER, AIR }
    private record SeatProfile(double topClearance, double foreAftRatio, TravelType travelType) {}
}
