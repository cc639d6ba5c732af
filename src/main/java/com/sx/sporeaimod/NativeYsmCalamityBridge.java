/*
 * Draws certain Spore boss mobs with YSM player models instead of their usual renderer. Each mob
 * gets a hidden RemotePlayer proxy, and that proxy is drawn through YSM's renderer, which is
 * reached by reflection. The constructor resolves the reflected handles and sets the single static
 * `active` instance, which every static handler forwards into. The static notification methods
 * only record timestamped events in per-UUID maps. `visualTick` ages those maps out and detects
 * fresh projectiles each client tick, and `render` consumes the events while copying the mob's
 * state onto its proxy. `clear` wipes all per-mob state on a level change, on logout or when a
 * newer instance takes over; a reflective failure sets `failed` and leaves the mob to its normal
 * renderer.
 */
package com.sx.sporeaimod;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Registered only on the client event bus, so the event handlers below never run on a dedicated
 * server.
 */
@EventBusSubscriber(modid = "spore_ai", value = Dist.CLIENT)
public final class NativeYsmCalamityBridge {
    /**
     * One live proxy per mob. `state` is the proxy's YSM attachment data, and `entityId` is kept
     * so a UUID that now resolves to a different entity id is treated as stale. `model` is the
     * selection the state was built for; a different selection later disposes it.
     */
    private record Entry(Proxy player, Object state, int entityId, String model) {}
    /**
     * Static so that `models()` and the readiness checks can query the model map without an
     * instance; it is set only when the constructor's reflection succeeds, and a later failing
     * instance does not reset it.
     */
    private static Method catalog;
    /**
     * Status text returned by `status()`; the constructor and each exit path of `render` overwrite
     * it.
     */
    private static String availability = "未安装 YSM 2.6.5";
    /**
     * The one instance every static handler routes to; while it is null each handler returns
     * immediately or reports false.
     */
    private static NativeYsmCalamityBridge active;

    /**
     * Created in the mob's client level with a random-UUID profile. The mob is held through a
     * WeakReference so the proxy does not keep a removed mob reachable. Each override forwards to
     * the mob and returns a neutral default once the mob is gone.
     */
    public static final class Proxy extends RemotePlayer {
        // Stand-in player rendered by YSM; state queries are delegated to the
        // source mob.
        private final WeakReference<LivingEntity> source;
        /**
         * The level cast means only client-side entities can be wrapped; inside `render` a failed
         * cast surfaces as a RuntimeException that is caught there.
         */
        Proxy(LivingEntity mind) {
            super(
                    (net.minecraft.client.multiplayer.ClientLevel) mind.level(),
                    new com.mojang.authlib.GameProfile(UUID.randomUUID(), "CalamityYsmProxy"));
            this.source = new WeakReference<>(mind);
        }
        /**
         * Returns null once the referenced mob has been collected, which is the case every
         * override below checks for.
         */
        private LivingEntity source() {
            return source == null ? null : source.get();
        }
        /**
         * Defaults to the right arm when the mob is gone.
         */
        @Override public net.minecraft.world.entity.HumanoidArm getMainArm() {
            LivingEntity m = source();
            return m == null ? net.minecraft.world.entity.HumanoidArm.RIGHT : m.getMainArm();
        }
        /**
         * Riding state is forwarded so YSM sees the proxy as mounted; `render` separately
         * translates the pose by the seat offset.
         */
        @Override public boolean isPassenger() {
            LivingEntity m = source();
            return m != null && m.isPassenger();
        }
        @Override public net.minecraft.world.entity.Entity getVehicle() {
            LivingEntity m = source();
            return m == null ? null : m.getVehicle();
        }
        /**
         * Sleeping position and bed direction are forwarded together so a sleep pose has a
         * consistent location; NORTH is the fallback direction.
         */
        @Override public boolean isSleeping() {
            LivingEntity m = source();
            return m != null && m.isSleeping();
        }
        @Override public java.util.Optional<net.minecraft.core.BlockPos> getSleepingPos() {
            LivingEntity m = source();
            return m == null ? java.util.Optional.empty() : m.getSleepingPos();
        }
        @Override public net.minecraft.core.Direction getBedOrientation() {
            LivingEntity m = source();
            return m == null ? net.minecraft.core.Direction.NORTH : m.getBedOrientation();
        }
        /**
         * Item-use state, the used stack and the remaining ticks are forwarded so item-use poses
         * follow the mob; the fallbacks are not-using, EMPTY and 0.
         */
        @Override public boolean isUsingItem() {
            LivingEntity m = source();
            return m != null && m.isUsingItem();
        }
        @Override public net.minecraft.world.item.ItemStack getUseItem() {
            LivingEntity m = source();
            return m == null ? net.minecraft.world.item.ItemStack.EMPTY : m.getUseItem();
        }
        @Override public int getUseItemRemainingTicks() {
            LivingEntity m = source();
            return m == null ? 0 : m.getUseItemRemainingTicks();
        }
        /**
         * Invisibility and glowing follow the mob, so an invisible mob also gets an invisible
         * proxy.
         */
        @Override public boolean isInvisible() {
            LivingEntity m = source();
            return m != null && m.isInvisible();
        }
        @Override public boolean isInvisibleTo(net.minecraft.world.entity.player.Player viewer) {
            LivingEntity m = source();
            return m != null && m.isInvisibleTo(viewer);
        }
        @Override public boolean isCurrentlyGlowing() {
            LivingEntity m = source();
            return m != null && m.isCurrentlyGlowing();
        }
    }
    /**
     * Keyed by the mob's UUID, not by the proxy's random UUID.
     */
    private final Map<UUID, Entry> entries = new HashMap<>();
    /**
     * The Method handles are resolved once in the constructor. `failed` blocks all further
     * rendering after any reflective error, `reported` limits the success log to one line, `level`
     * is the ClientLevel the entries belong to, and `lastPrune` is the mob tickCount at the last
     * stale-entry sweep.
     */
    private Object renderer; private AttachmentType<?> attachment; private Method select; private Method ready; private Method draw; private Method refresh; private Method loaded; private Method dispose; private Method playExtra; private Method stopExtra; private Method extraPlaying; private Method extraName; private Method extraStage; private String extraController; private Object extraStopped; private boolean failed; private boolean reported; private Object level; private final EntityRendererProvider.Context context; private int lastPrune;

    /**
     * The constructor itself stores the new instance in `active`, so the created object does not
     * need to be kept here.
     */
    public static void initialize(EntityRendererProvider.Context context) {
        new NativeYsmCalamityBridge(context);
    }

    /**
     * Maps the entity's registry id to a model id through the per-type helpers, reading the mob's
     * getters by reflection. For example, a sieger with isAdapted true and getTailHp 0 yields
     * SiegerYsmVariant.model(true, false). Any type not listed yields "", which callers treat as
     * "do not replace". A missing getter throws, and every caller catches that.
     */
    private static String selection(LivingEntity e) throws ReflectiveOperationException {
        var type = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        if (type.toString().equals("spore:verfall")) return VerfallYsmState.model(
                number(e, "getTarHead"), number(e, "getTarHeadSegment"), number(e, "getElectricalHead"),
                number(e, "getElectricalHeadSegment"), number(e, "getSonicHead"),
                number(e, "getSonicHeadSegment"), number(e, "getLeftWing"), number(e, "getRightWing"));
        // Some branches pass only flags, and others turn a part's HP into a present-or-absent flag
        // by testing it against zero.
        if (type.toString().equals("spore:hindenburg")) return HindenburgYsmState.model(
                (Boolean) e.getClass().getMethod("isAdapted").invoke(e));
        if (type.toString().equals("spore:leviathan")) return "calamity_leviathan_wine_v1";
        // Both kraken types share one model family and one state class.
        if (java.util.Set.of("spore:kraken", "spore:grakensenker").contains(type.toString()))
            return KrakenYsmState.model((Boolean) e.getClass().getMethod("getAdaptation").invoke(e));
        if (type.toString().equals("spore:gazenbreacher")) return GazenYsmState.model(
                (Boolean) e.getClass().getMethod("isAdaptedToFire").invoke(e),
                ((Number) e.getClass().getMethod("getTongueHp").invoke(e)).floatValue() > 0.0F);
        if (type.toString().equals("spore:hohlfresser")) return HohlfresserYsmState.model(
                (Boolean) e.getClass().getMethod("getAdaptation").invoke(e));
        if (type.toString().equals("spore:stahl")) return StahlYsmState.model(
                ((Number) e.getClass().getMethod("getSwordArmHp").invoke(e)).floatValue() > 0.0F);
        if (type.toString().equals("spore:howitzer")) return HowitzerYsmVariant.model(
                (Boolean) e.getClass().getMethod("isRadioactive").invoke(e),
                ((Number) e.getClass().getMethod("getLeftArmHp").invoke(e)).floatValue() > 0.0F,
                ((Number) e.getClass().getMethod("getRightArmHp").invoke(e)).floatValue() > 0.0F);
        // Sieger is handled last, so every unlisted type falls out here with "".
        if (!type.toString().equals("spore:sieger")) return "";
        boolean adapted = (Boolean) e.getClass().getMethod("isAdapted").invoke(e);
        boolean hasTail = ((Number) e.getClass().getMethod("getTailHp").invoke(e)).floatValue() > 0.0F;
        return SiegerYsmVariant.model(adapted, hasTail);
    }


    /**
     * Cancelling the event suppresses the mob's normal rendering for this frame, but only when
     * `render` actually drew the proxy.
     */
    @SubscribeEvent public static void renderCalamity(net.neoforged.neoforge.client.event.RenderLivingEvent.Pre<?, ?> event) {
        if (active == null || event.isCanceled()) return;
        LivingEntity entity = event.getEntity();
        // The UUIDs set by beginKraken or beginVerfall mark a mob already drawn through the
        // bridge; its render event is cancelled without drawing the proxy a second time.
        if (entity.getUUID().equals(krakenRendered) || entity.getUUID().equals(verfallRendered)) {
            event.setCanceled(true);
            return;
        }
        // The entity's head-independent Y rotation is passed as the body yaw here, unlike the
        // external entry points, which receive a yaw from their caller.
        if (active.render(
                entity, entity.getYRot(), event.getPartialTick(),
                event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight())) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns true only when the head this segment belongs to is currently drawn by YSM, so a
     * segment is hidden only while its head's proxy is really visible.
     */
    public static boolean hideSegment(net.minecraft.world.entity.Entity entity) {
        String segment = type(entity);
        if (active == null || active.failed || active.level != entity.level()
                || !java.util.Set.of(
                "spore:hohlfresser_seg", "spore:leviathan_seg").contains(segment)) return false;
        // Leviathan segments belong to a leviathan head and hohlfresser segments to a hohlfresser
        // head, so the head type follows from the segment type.
        boolean leviathan = segment.equals("spore:leviathan_seg");
        String headType = leviathan ? "spore:leviathan" : "spore:hohlfresser";
        try {
            var level = entity.level();
            // HohlfresserYsmState.head is given three lookups: whether an id is a segment of the
            // same type, the id's parent read through getParentIntId (or -1 on a reflective
            // failure), and whether an id is the expected head type. A missing entity in the
            // parent lookup throws and ends in false below.
            int headId = HohlfresserYsmState.head(entity.getId(),
                    id -> type(level.getEntity(id)).equals(segment),
                    id -> {
                        try {
                            return ((Number) level.getEntity(id).getClass()
                                    .getMethod("getParentIntId")
                                    .invoke(level.getEntity(id))).intValue();
                        }
                        catch (ReflectiveOperationException ex) { return -1; }
                    },
                    id -> type(level.getEntity(id)).equals(headType));
            // A negative result means no head was found.
            if (headId < 0 || !(level.getEntity(headId) instanceof LivingEntity head)) return false;
            Entry ysm = active.entries.get(head.getUUID());
            // These are the same checks as `calamityReady`, applied to the head and additionally
            // requiring the stored entity id to equal the head id that was found.
            return ysm != null && ysm.entityId() == headId
                    && ysm.model().equals(selection(head)) && catalog.invoke(null) instanceof Map<?, ?> models
                    && models.containsKey(ysm.model()) && Boolean.TRUE.equals(active.ready.invoke(ysm.state()))
                    && Boolean.TRUE.equals(active.loaded.invoke(ysm.state()));
        } catch (ReflectiveOperationException | RuntimeException ex) { return false; }
    }

    /**
     * Returns "" for null, so lookups of vanished ids compare unequal instead of throwing.
     */
    private static String type(Entity entity) {
        return entity == null ? "" : BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
    }

    /**
     * Proxies carry a fixed profile name, so their name tags are always switched off.
     */
    @SubscribeEvent public static void proxyName(net.neoforged.neoforge.client.event.RenderNameTagEvent event) {
        if (event.getEntity() instanceof Proxy) event.setCanRender(net.neoforged.neoforge.common.util.TriState.FALSE);
    }
    /**
     * Entry point for a custom renderer; it reports false when no instance exists, so the caller
     * can draw normally.
     */
    public static boolean renderLeviathan(
            LivingEntity mind, float bodyYaw, float partialTick, PoseStack pose,
            MultiBufferSource buffer, int light) {
        return active != null && active.render(mind, bodyYaw, partialTick, pose, buffer, light);
    }

    /**
     * Reads any numeric no-argument getter as a double; a missing method or a non-Number result
     * throws.
     */
    private static double number(LivingEntity e, String name) throws ReflectiveOperationException {
        return ((Number) e.getClass().getMethod(name).invoke(e)).doubleValue();
    }

    /**
     * Set only between beginVerfall and endVerfall, and only when that render succeeded.
     */
    private static UUID verfallRendered;
    public static boolean beginVerfall(
            LivingEntity mind, float bodyYaw, float partialTick, PoseStack pose,
            MultiBufferSource buffer, int light) {
        // Cleared before rendering so a failed attempt never leaves the previous mob's UUID
        // behind.
        verfallRendered = null;
        boolean rendered = active != null && active.render(
                mind, bodyYaw, partialTick, pose, buffer, light);
        if (rendered) verfallRendered = mind.getUUID();
        return rendered;
    }
    public static void endVerfall() { verfallRendered = null; }

    /**
     * True only for a Verfall whose proxy passes every readiness check.
     */
    public static boolean verfallReady(LivingEntity entity) {
        return type(entity).equals("spore:verfall") && calamityReady(entity);
    }

    /**
     * Has no side effects: unlike `render` it never creates an entry or state. Every condition
     * must hold: same level, an entry whose entity id still matches, the model still equal to the
     * current selection, the model present in the catalog, and both ready and loaded returning
     * TRUE. Any exception counts as not ready.
     */
    public static boolean calamityReady(LivingEntity entity) {
        if (active == null || active.failed || active.level != entity.level()) return false;
        try {
            Entry ysm = active.entries.get(entity.getUUID());
            return ysm != null && ysm.entityId() == entity.getId()
                    && ysm.model().equals(selection(entity))
                    && catalog.invoke(null) instanceof Map<?, ?> models
                    && models.containsKey(ysm.model())
                    && Boolean.TRUE.equals(active.ready.invoke(ysm.state()))
                    && Boolean.TRUE.equals(active.loaded.invoke(ysm.state()));
        } catch (ReflectiveOperationException | RuntimeException e) { return false; }
    }
    /**
     * Per-mob Verfall animation state, kept only while the mob still has an entry.
     */
    private final Map<UUID, VerfallYsmState> verfallStates = new HashMap<>();
    /**
     * The latest pending Verfall attack per mob, consumed by `render`.
     */
    private final Map<UUID, VisualAttackEvent> verfallEvents = new HashMap<>();
    /**
     * Accepts action codes 1 to 7. Codes arriving within 2 game ticks of the previous one are
     * OR-combined. For example, 1 at tick 100 followed by 2 at tick 102 stores 3 at tick 102,
     * while 2 at tick 103 replaces it with 2 alone.
     */
    public static void verfallAction(int entityId, UUID uuid, int action) {
        Minecraft minecraft = Minecraft.getInstance();
        if (active == null || minecraft.level == null || action < 1 || action > 7) return;
        var entity = minecraft.level.getEntity(entityId);
        // The entity id, UUID and type must all match, so a stale or reused id is ignored.
        if (entity == null || !entity.getUUID().equals(uuid)
                || !BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                .toString().equals("spore:verfall")) return;
        long tick = minecraft.level.getGameTime();
        VisualAttackEvent previous = active.verfallEvents.get(uuid);
        int merged = previous != null && tick - previous.tick() <= 2
                ? previous.action() | action : action;
        active.verfallEvents.put(uuid, new VisualAttackEvent(tick, merged));
    }
    /**
     * Per-mob Leviathan animation state, pruned with the entries.
     */
    private final Map<UUID, LeviathanYsmState> leviStates = new HashMap<>();
    /**
     * Same role as verfallRendered, for Kraken-family mobs drawn between beginKraken and
     * endKraken.
     */
    private static UUID krakenRendered;
    public static boolean beginKraken(
            LivingEntity e, float yaw, float partial, PoseStack poses, MultiBufferSource buffers, int light) {
        krakenRendered = null;
        boolean ok = active != null && active.render(e, yaw, partial, poses, buffers, light);
        if (ok) krakenRendered = e.getUUID();
        return ok;
    }
    public static void endKraken() { krakenRendered = null; }
    private final Map<UUID, KrakenYsmState> krakenStates = new HashMap<>();
    /**
     * The game time when an action was recorded and its action code; consumers pass the event's
     * age to the helper that picks an animation.
     */
    private record VisualAttackEvent(long tick, int action) {}
    /**
     * Holds only the latest Gazenbreacher event per mob; a newer one replaces it without merging.
     */
    private final Map<UUID, VisualAttackEvent> gazenEvents = new HashMap<>();
    /**
     * An action counts as valid only if GazenYsmState gives it a non-empty animation at age 0;
     * other codes are dropped before any lookup.
     */
    public static void gazenAction(int entityId, UUID uuid, int action) {
        Minecraft minecraft = Minecraft.getInstance();
        if (active == null || minecraft.level == null
                || GazenYsmState.action(action, 0).isEmpty()) return;
        var entity = minecraft.level.getEntity(entityId);
        if (entity == null || !entity.getUUID().equals(uuid)) return;
        if (!BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                .toString().equals("spore:gazenbreacher")) return;
        active.gazenEvents.put(uuid, new VisualAttackEvent(minecraft.level.getGameTime(), action));
    }
    private final Map<UUID, VisualAttackEvent> hindenEvents = new HashMap<>();
    /**
     * The game tick until which a Hindenburg charge suppresses the melee, hurt and shot extras in
     * `render`.
     */
    private final Map<UUID, Long> hindenCharge = new HashMap<>();
    /**
     * Action 3 sets the charge to last 85 ticks, and any other valid action ends it. For example,
     * action 3 at tick 1000 keeps the charge active through tick 1085, and `visualTick` drops it
     * at 1086.
     */
    public static void hindenburgAction(int entityId, UUID uuid, int action) {
        Minecraft minecraft = Minecraft.getInstance();
        if (active == null || minecraft.level == null
                || HindenburgYsmState.action(action, 0).isEmpty()) return;
        var entity = minecraft.level.getEntity(entityId);
        if (entity == null || !entity.getUUID().equals(uuid)
                || !BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                        .toString().equals("spore:hindenburg")) return;
        long tick = minecraft.level.getGameTime();
        active.hindenEvents.put(uuid, new VisualAttackEvent(tick, action));
        if (action == 3) active.hindenCharge.put(uuid, tick + 85);
        else active.hindenCharge.remove(uuid);
    }
    /**
     * The tick of the last melee notice per mob; `render` plays it only within 10 ticks.
     */
    private final Map<UUID, Long> meleeEvents = new HashMap<>();
    /**
     * The last hurtTime seen per mob, so `render` can detect a rise in hurtTime and start the hurt
     * extra once per hit.
     */
    private final Map<UUID, Integer> hurtFrames = new HashMap<>();
    private record BurrowSnapshot(long tick, boolean underground) {}
    private final Map<UUID, BurrowSnapshot> burrowSnapshots = new HashMap<>();
    /**
     * A snapshot overrides the mob's own isUnderground reading in `render` for 60 ticks after it
     * is recorded.
     */
    public static void burrow(int entityId, UUID uuid, boolean underground) {
        Minecraft minecraft = Minecraft.getInstance();
        if (active == null || minecraft.level == null) return;
        var entity = minecraft.level.getEntity(entityId);
        if (entity == null || !entity.getUUID().equals(uuid) || !BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString().equals("spore:hohlfresser")) return;
        active.burrowSnapshots.put(uuid, new BurrowSnapshot(
                minecraft.level.getGameTime(), underground));
    }
    private final Map<UUID, HohlfresserYsmState> hohlStates = new HashMap<>();
    private final Map<UUID, StahlYsmState> stahlStates = new HashMap<>();
    /**
     * Whether a Stahl is engaged, and since when; `render` passes its age to StahlCombatPoseRules
     * and removes snapshots older than 30 ticks during its periodic sweep.
     */
    private record StahlCombatSnapshot(long tick, boolean engaged) {}
    private final Map<UUID, StahlCombatSnapshot> stahlCombatSnapshots =
            new HashMap<>();
    public static void stahlCombat(int entityId, UUID uuid, boolean engaged) {
        Minecraft minecraft = Minecraft.getInstance();
        if (active == null || minecraft.level == null) return;
        var entity = minecraft.level.getEntity(entityId);
        if (entity == null || !entity.getUUID().equals(uuid)
                || !BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                        .toString().equals("spore:stahl")) return;
        active.stahlCombatSnapshots.put(uuid,
                new StahlCombatSnapshot(minecraft.level.getGameTime(), engaged));
    }
    /**
     * A mismatched or missing entity yields "", which is not in the set, so it is ignored just
     * like an unlisted type.
     */
    public static void melee(int entityId, UUID uuid) {
        Minecraft minecraft = Minecraft.getInstance();
        if (active == null || minecraft.level == null) return;
        var entity = minecraft.level.getEntity(entityId);
        String type = entity == null || !entity.getUUID().equals(uuid)
                ? "" : BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
        if (java.util.Set.of("spore:verfall", "spore:hindenburg", "spore:sieger", "spore:howitzer",
                "spore:hohlfresser", "spore:gazenbreacher", "spore:kraken",
                "spore:grakensenker").contains(type))
            active.meleeEvents.put(uuid, minecraft.level.getGameTime());
    }

    /**
     * Projectile UUID mapped to the tick it was first seen, so each projectile is counted once;
     * entries are kept for 40 ticks.
     */
    private final Map<UUID, Long> projectiles = new HashMap<>();
    /**
     * Shot windows per owner UUID, fed here and consumed by `render`.
     */
    private final Map<UUID, SiegerShotWindow> shots = new HashMap<>();
    /**
     * Runs after every client tick. A new level wipes all state first. The event maps are then
     * aged out, using 10 ticks for attack events, 60 for burrow snapshots and 40 for projectiles.
     * The per-mob state maps are trimmed to UUIDs that still have an entry.
     */
    @SubscribeEvent public static void visualTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (active == null || minecraft.level == null) return;
        if (active.level != minecraft.level) {
            active.clear();
            active.level = minecraft.level;
        }
        // Every 20 player ticks, while the player is riding a mount as its manual rider, the
        // server is told whether that mount is currently drawn by YSM.
        if (minecraft.player != null && minecraft.player.tickCount % 20 == 0) {
            var vehicle = minecraft.player.getVehicle();
            if (vehicle instanceof LivingEntity mount
                    && SporeRideManager.isManualRider(mount, minecraft.player)) {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new CalamitySeatPayloads.Seat(
                                mount.getId(), mount.getUUID(), calamityReady(mount)));
            }
        }
        long tick = minecraft.level.getGameTime();
        active.verfallEvents.entrySet().removeIf(
                entry -> tick - entry.getValue().tick() > 10);
        active.verfallStates.keySet().removeIf(
                uuid -> !active.entries.containsKey(uuid));
        active.hindenEvents.entrySet().removeIf(
                entry -> tick - entry.getValue().tick() > 10);
        // The charge ends once its end tick is strictly before the current tick, matching the `>=`
        // test in `render`.
        active.hindenCharge.entrySet().removeIf(
                entry -> entry.getValue() < tick);
        active.gazenEvents.entrySet().removeIf(entry -> tick - entry.getValue().tick() > 10);
        active.meleeEvents.entrySet().removeIf(entry -> tick - entry.getValue() > 10);
        active.hurtFrames.keySet().removeIf(uuid -> !active.entries.containsKey(uuid));
        active.burrowSnapshots.entrySet().removeIf(
                entry -> tick - entry.getValue().tick() > 60);
        active.hohlStates.keySet().removeIf(uuid -> !active.entries.containsKey(uuid));
        active.leviStates.keySet().removeIf(uuid -> !active.entries.containsKey(uuid));
        active.krakenStates.keySet().removeIf(uuid -> !active.entries.containsKey(uuid));
        active.stahlStates.keySet().removeIf(uuid -> !active.entries.containsKey(uuid));
        active.projectiles.entrySet().removeIf(entry -> tick - entry.getValue() > 40);
        active.shots.keySet().removeIf(uuid -> !active.entries.containsKey(uuid));
        // Only projectiles in the Spore namespace that are at most 20 ticks old and whose owner
        // and class pass CalamityShotSource count as shots.
        for (var entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof Projectile projectile)) continue;
            if (entity.tickCount > 20) continue;
            var projectileType = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            if (!projectileType.getNamespace().equals("spore")) continue;
            var owner = projectile.getOwner();
            // Harpoons without a resolved owner are looked up through getOwnerById.
            if (owner == null && entity.getClass().getName()
                    .equals("com.Harbinger.Spore.Sentities.Projectile.HarpoonProjectile")) try {
                owner = (net.minecraft.world.entity.Entity) entity.getClass()
                        .getMethod("getOwnerById").invoke(entity);
            } catch (ReflectiveOperationException ignored) {}
            if (owner == null) continue;
            var ownerType = BuiltInRegistries.ENTITY_TYPE.getKey(owner.getType());
            if (!CalamityShotSource.matches(ownerType.toString(), entity.getClass().getName())) continue;
            // putIfAbsent returns the earlier tick for a projectile already seen, so each
            // projectile feeds at most one observation, and owners without a proxy are skipped.
            if (active.projectiles.putIfAbsent(entity.getUUID(), tick) != null
                    || !active.entries.containsKey(owner.getUUID())) continue;
            active.shots.computeIfAbsent(owner.getUUID(), id -> new SiegerShotWindow()).observe(tick);
        }
    }

    /**
     * Publishes itself as `active` before any check, after wiping the previous instance. If YSM is
     * absent or the version differs, `renderer` stays null and `render` always returns false. A
     * reflective or linkage failure sets `failed` and is logged.
     */
    public NativeYsmCalamityBridge(EntityRendererProvider.Context context) {
        this.context = context;
        if (active != null) active.clear();
        active = this;
        var container = ModList.get().getModContainerById("yes_steve_model");
        if (container.isEmpty()) return;
        // Only one exact version string is accepted; any other version leaves the bridge idle with
        // an explanatory status.
        if (!"2.6.5-neoforge+mc1.21.1".equals(container.get().getModInfo().getVersion().toString())) {
            availability = "当前仅适配 YSM 2.6.5 / NeoForge 1.21.1"; return;
        }
        // Each handle is looked up by its exact member name and parameter types, and any single
        // lookup failure aborts the whole block.
        try {
            Class<?> state = Class.forName("com.elfmcys.yesstevemodel.OoooO0OO0000O00oo0Oo00OO");
            attachment = (AttachmentType<?>) state.getField("oOo0OO0O0o000OO0O000oo0o").get(null);
            select = state.getMethod("oOo0OO0O0o000OO0O000oo0o", String.class, String.class);
            ready = state.getMethod("oOooO00OOooOO0ooo000o0o0");
            refresh = state.getMethod("O0oo0O0O0O0oO0oooOOo00o0");
            loaded = state.getMethod("OOO0oooOOo00OOooo0OooOOo");
            playExtra = state.getMethod("OoooO0OO0000O00oo0Oo00OO", String.class);
            stopExtra = state.getMethod("o00oO00o0Oo0oO0OoOO00OOO");
            extraPlaying = state.getMethod("OO0Oo0O00OOOo0oOo0oooooO");
            extraName = state.getMethod("OO0O0OooOoO000OooOO00O00");
            extraStage = state.getMethod("ooOooOO0oO00o00o0o0oOOoO", String.class);
            // `extraController` is the argument later passed to `extraStage`, and `extraStopped`
            // is the value its result is compared against after a draw.
            extraController = (String) Class.forName(
                    "com.elfmcys.yesstevemodel.oOoOO0oooOOO0O0OoOooOooo")
                    .getField("oOo0OO0O0o000OO0O000oo0o").get(null);
            extraStopped = Class.forName(
                    "com.elfmcys.yesstevemodel.oooo0OO0OooO0Oo00O0oo000")
                    .getField("oOo0OO0O0o000OO0O000oo0o").get(null);
            dispose = state.getMethod("oo000ooO0O00oo0OO0ooO000");
            // Assigned to the static field, so `models()` works even after this instance later
            // fails.
            catalog = Class.forName("com.elfmcys.yesstevemodel.oo0o0Oooo0OOO00OOo0OO000")
                    .getMethod("oOoo00O0o0oO0o0oO00OO0O0");
            Class<?> rendererClass = Class.forName(
                    "com.elfmcys.yesstevemodel.Oo00o00OOooooO0OooooOooO");
            // The renderer is built with the same context that was given to this bridge.
            renderer = rendererClass.getConstructor(
                    EntityRendererProvider.Context.class).newInstance(context);
            draw = rendererClass.getMethod("oOo0OO0O0o000OO0O000oo0o",
                    Player.class, float.class, float.class, PoseStack.class,
                    MultiBufferSource.class, int.class);
            availability = "YSM 已接入；等待模型同步";
        } catch (ReflectiveOperationException | LinkageError error) {
            failed = true;
            LogUtils.getLogger().warn("NATIVE_CALAMITY unavailable; original renderer retained", error);
        }
    }

    /**
     * Lists catalog keys that are Strings, each prefixed with "ysm:" and sorted. It returns an
     * empty list when the catalog was never resolved or the call fails.
     */
    public static List<String> models() {
        if (catalog == null) return List.of();
        try {
            return ((Map<?, ?>) catalog.invoke(null)).keySet().stream()
                    .filter(String.class::isInstance).map(id -> "ysm:" + id).sorted().toList();
        } catch (ReflectiveOperationException | RuntimeException error) {
            return List.of();
        }
    }

    public static String status() { return availability; }
    @SubscribeEvent public static void logout(
            net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) { reset(); }
    public static void reset() { if (active != null) active.clear(); }
    /**
     * Disposes each proxy's YSM state before dropping the entries, empties every per-mob map,
     * resets both static render markers and unbinds `level` so the next tick or render rebinds it.
     * `failed`, `reported`, `lastPrune` and `availability` are kept.
     */
    private void clear() {
        stahlCombatSnapshots.clear();
        SporeRideManager.clearClientHeadSeats();
        if (dispose != null) for (Entry entry : entries.values()) try {
            dispose.invoke(entry.state());
        } catch (ReflectiveOperationException ignored) {}
        entries.clear();
        verfallStates.clear();
        verfallEvents.clear();
        verfallRendered = null;
        hindenEvents.clear();
        hindenCharge.clear();
        leviStates.clear();
        krakenStates.clear();
        krakenRendered = null;
        gazenEvents.clear();
        shots.clear();
        projectiles.clear();
        meleeEvents.clear();
        hurtFrames.clear();
        stahlStates.clear();
        hohlStates.clear();
        burrowSnapshots.clear();
        level = null;
    }

    /**
     * Returns true only when the proxy was actually drawn. The steps are: pick the model; dispose
     * the entry if the model changed; rebind the level and sweep stale entries; confirm the
     * catalog has the model; create or reuse the proxy; mirror the mob's state; refresh and check
     * readiness; queue the type-specific extras; then draw.
     */
    public boolean render(
            LivingEntity mind, float bodyYaw, float partialTick, PoseStack pose,
            MultiBufferSource buffer, int light) {
        String model;
        try { model = selection(mind); }
        catch (ReflectiveOperationException e) { return false; }
        // A changed selection disposes the old state even when the new model is "", so a mob that
        // becomes unsupported also loses its proxy.
        Entry previous = entries.get(mind.getUUID());
        if (previous != null && !previous.model().equals(model)) {
            try { dispose.invoke(previous.state()); } catch (ReflectiveOperationException ignored) {}
            entries.remove(mind.getUUID());
            hohlStates.remove(mind.getUUID());
            krakenStates.remove(mind.getUUID());
        }
        if (model.isEmpty()) return false;
        if (renderer == null || failed) return false;
        try {
            // Entries from another level cannot be reused, so everything is cleared before this
            // mob is bound to its level.
            if (level != mind.level()) { clear(); level = mind.level(); }
            // `lastPrune` is shared by all mobs, so the sweep runs when any rendered mob is more
            // than 100 ticks past it or behind it. For example, with lastPrune 250 a mob at tick
            // 351 or at tick 40 triggers a sweep.
            if (mind.tickCount - lastPrune > 100 || mind.tickCount < lastPrune) {
                stahlCombatSnapshots.entrySet().removeIf(entry ->
                        mind.level().getGameTime() - entry.getValue().tick() > 30);
                lastPrune = mind.tickCount;
                for (var iterator = entries.entrySet().iterator(); iterator.hasNext();) {
                    var entry = iterator.next();
                    var current = ((net.minecraft.client.multiplayer.ClientLevel) level)
                            .getEntity(entry.getValue().entityId());
                    // An id that is gone, or now belongs to another UUID, means the mob was
                    // removed, so its state is disposed and the entry dropped.
                    if (current == null || !current.getUUID().equals(entry.getKey())) {
                        dispose.invoke(entry.getValue().state());
                        iterator.remove();
                    }
                }
            }
            // Until YSM has the model, the status names it and the mob keeps its normal look.
            if (!((Map<?, ?>) catalog.invoke(null)).containsKey(model)) {
                availability = "YSM 模型未就绪，使用原外观：" + model;
                return false;
            }
            Entry entry = entries.get(mind.getUUID());
            // The YSM data is fetched from the new proxy's attachment and given the model through
            // `select`, with null as its second argument.
            if (entry == null) {
                Proxy player = new Proxy(mind);
                Object datum = player.getData(attachment);
                select.invoke(datum, model, null);
                entry = new Entry(player, datum, mind.getId(), model);
                entries.put(mind.getUUID(), entry);
                LogUtils.getLogger().info("NATIVE_CALAMITY independent proxy created entity={} proxy={}",
                        mind.getUUID(), player.getUUID());
            }
            RemotePlayer player = entry.player();
            // Mirror the source mob's position, rotation, animation, health and
            // equipment onto the proxy before YSM renders it.
            player.setPos(mind.position()); player.xo = mind.xo; player.yo = mind.yo; player.zo = mind.zo;
            player.xOld = mind.xOld; player.yOld = mind.yOld; player.zOld = mind.zOld;
            player.setYRot(mind.getYRot()); player.yRotO = mind.yRotO; player.setXRot(mind.getXRot()); player.xRotO = mind.xRotO;
            player.yBodyRot = mind.yBodyRot; player.yBodyRotO = mind.yBodyRotO; player.yHeadRot = mind.yHeadRot; player.yHeadRotO = mind.yHeadRotO;
            // The walk animation advances at most once per mob tick, by the difference between the
            // two positions. For example, mob at 12.5 and proxy at 12.0 advances it by 0.5, and
            // the mob's speed is then copied.
            if (player.tickCount != mind.tickCount) {
                player.walkAnimation.update(mind.walkAnimation.position() - player.walkAnimation.position(), 1.0F);
                player.walkAnimation.setSpeed(mind.walkAnimation.speed());
            }
            // Health is rescaled to a 20-point scale with a floor of 1 while alive. For example,
            // 150 of 300 gives 10, and 1 of 300 gives 1 instead of about 0.07; a dead mob gives 0.
            player.setHealth(mind.isAlive() ? Math.max(1.0F, 20.0F * mind.getHealth() / mind.getMaxHealth()) : 0.0F);
            player.hurtDuration = mind.hurtDuration; player.tickCount = mind.tickCount;
            player.attackAnim = mind.attackAnim; player.oAttackAnim = mind.oAttackAnim;
            player.swinging = mind.swinging; player.swingTime = mind.swingTime;
            // A null swinging hand defaults to the main hand.
            player.swingingArm = mind.swingingArm == null ? InteractionHand.MAIN_HAND : mind.swingingArm;
            // Verfall proxies count as flying whenever the mob has no gravity and is out of water.
            player.setPose(mind.getPose()); if (model.startsWith("calamity_verfall_")) player.getAbilities().flying = mind.isNoGravity() && !mind.isInWater();
            // Gazenbreacher and Leviathan proxies take the swimming pose while in water,
            // overriding the pose copied just before.
            if (model.startsWith("calamity_gazenbreacher_")
                    || model.startsWith("calamity_leviathan_")) {
                player.setSwimming(mind.isInWater()); if (mind.isInWater()) player.setPose(net.minecraft.world.entity.Pose.SWIMMING);
            }
            player.setDeltaMovement(mind.getDeltaMovement());
            AABB box = mind.getBoundingBox();
            // The probe box spans from 0.06 below the feet to 0.001 above them, and it is only
            // checked when the mob moved less than 0.01 vertically since the last tick.
            boolean supportedFoot = Math.abs(mind.getY() - mind.yOld) < 0.01
                    && mind.level().getBlockCollisions(mind, new AABB(
                    box.minX, box.minY - 0.06, box.minZ, box.maxX, box.minY + 0.001, box.maxZ)).iterator().hasNext();
            // Also count as grounded when barely moving vertically with a block
            // right beneath the bounding box.
            player.setOnGround(mind.onGround() || supportedFoot);
            player.walkDist = mind.walkDist; player.walkDistO = mind.walkDistO; player.setSprinting(mind.isSprinting()); player.setShiftKeyDown(mind.isShiftKeyDown());
            player.hurtTime = mind.hurtTime; player.deathTime = mind.deathTime;
            // Equipment is copied every frame so the proxy always shows the mob's current items.
            for (EquipmentSlot slot : EquipmentSlot.values()) player.setItemSlot(slot, mind.getItemBySlot(slot));
            // The YSM state is refreshed after mirroring. If it then reports not ready or not
            // loaded, the proxy is skipped and the mob draws normally.
            refresh.invoke(entry.state());
            if (!Boolean.TRUE.equals(ready.invoke(entry.state()))
                    || !Boolean.TRUE.equals(loaded.invoke(entry.state()))) {
                availability = "YSM 正在加载，使用原外观：" + model;
                return false;
            }
            // Leviathan attacks come from two animation tick counters, and LeviathanYsmState
            // decides when they start an animation.
            if (model.startsWith("calamity_leviathan_") && mind.isAlive()) {
                int attackTick = ((Number) mind.getClass()
                        .getMethod("getAttackAnimationTick")
                        .invoke(mind)).intValue();
                int rangedTick = ((Number) mind.getClass()
                        .getMethod("getRangeAttackAnimationTick")
                        .invoke(mind)).intValue();
                String action = leviStates.computeIfAbsent(
                        mind.getUUID(), id -> new LeviathanYsmState())
                        .poll(attackTick, rangedTick);
                if (!action.isEmpty()) {
                    playExtra.invoke(entry.state(), action);
                    if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                        LogUtils.getLogger().info("LEVIATHAN_ANIMATION {}", action);
                }
            }
            // The Stahl attack offset is read from a field, while the jump offset and melee state
            // come from getters. Whether the saw is present is inferred from the model name's
            // suffix.
            if (model.startsWith("calamity_stahl_") && mind.isAlive()) {
                int attack = ((Number) mind.getClass()
                        .getField("animationOffset").get(mind)).intValue();
                int jump = ((Number) mind.getClass()
                        .getMethod("getJumpOffset")
                        .invoke(mind)).intValue();
                StahlYsmState state =
                        stahlStates.computeIfAbsent(mind.getUUID(), id -> new StahlYsmState());
                String melee = ((Enum<?>) mind.getClass().getMethod(
                        "getMeleeState").invoke(mind)).name();
                String action = state.poll(mind.level().getGameTime(),
                        attack, jump, melee, !model.endsWith("_sawless"));
                if (!action.isEmpty()) {
                    playExtra.invoke(entry.state(), action);
                    if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                        LogUtils.getLogger().info("STAHL_ANIMATION {} model={}", action, model);
                }
            }
            // Only Hohlfresser models read isUnderground. A burrow snapshot up to 60 ticks old
            // takes precedence for any model, and such snapshots are only recorded for
            // hohlfresser.
            boolean underground = model.startsWith("calamity_hohlfresser_")
                    && (Boolean) mind.getClass().getMethod("isUnderground").invoke(mind);
            var burrow = burrowSnapshots.get(mind.getUUID());
            if (burrow != null && mind.level().getGameTime() - burrow.tick() <= 60)
                underground = burrow.underground();
            if (model.startsWith("calamity_hohlfresser_") && mind.isAlive()) {
                String action = hohlStates.computeIfAbsent(
                        mind.getUUID(), id -> new HohlfresserYsmState())
                        .poll(underground);
                if (!action.isEmpty()) {
                    playExtra.invoke(entry.state(), action);
                    if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                        LogUtils.getLogger().info("HOHL_ANIMATION {} model={}", action, model);
                }
            }
            // A Kraken counts as vortexing when its vortex target is non-zero and the vortex
            // timeout has run out.
            if (model.startsWith("calamity_kraken_") && mind.isAlive()) {
                int rightId = ((Number) mind.getClass().getMethod("getRightArmEntity").invoke(mind)).intValue();
                int leftId = ((Number) mind.getClass().getMethod("getLeftArmEntity").invoke(mind)).intValue();
                var vortex = (net.minecraft.core.BlockPos) mind.getClass().getMethod("getVortexVector").invoke(mind);
                boolean vortexing = !vortex.equals(net.minecraft.core.BlockPos.ZERO)
                        && ((Number) mind.getClass().getMethod("getVortexTimeOut").invoke(mind)).intValue() <= 0;
                String action = krakenStates.computeIfAbsent(
                        mind.getUUID(), id -> new KrakenYsmState())
                        .poll(rightId, leftId, vortexing);
                if (!action.isEmpty()) {
                    playExtra.invoke(entry.state(), action);
                    if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                        LogUtils.getLogger().info("KRAKEN_ANIMATION {} model={}", action, model);
                }
            }
            // The event is removed on this render even if the mob is dead, so it never replays
            // later; its age selects the animation.
            VisualAttackEvent gazenAction = gazenEvents.remove(mind.getUUID());
            if (gazenAction != null && mind.isAlive()) {
                String action = GazenYsmState.action(
                        gazenAction.action(), mind.level().getGameTime() - gazenAction.tick());
                if (!action.isEmpty()) {
                    playExtra.invoke(entry.state(), action);
                    if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                        LogUtils.getLogger().info("GAZEN_ANIMATION {} model={}", action, model);
                }
            }
            // Melee and hurt animations are played as extras, except while
            // burrowed or during a fire/bombing charge.
            Long meleeTick = meleeEvents.remove(mind.getUUID());
            // put returns the previous hurtTime, so the first render of a mob has nothing to
            // compare against and never plays the hurt extra.
            Integer previousHurt = hurtFrames.put(mind.getUUID(), mind.hurtTime);
            boolean dragonFire = model.startsWith("calamity_verfall_")
                    && (Boolean) mind.getClass().getMethod("getDragonFireCharge").invoke(mind);
            // A charge is in force when the current game time is at or before the stored end tick;
            // -1 stands for no charge.
            boolean forcedVisual = dragonFire
                    || hindenCharge.getOrDefault(mind.getUUID(), -1L) >= mind.level().getGameTime();
            if (mind.isAlive() && !underground && !forcedVisual) {
                // Only melee notices at most 10 ticks old play the melee extra; older ones are
                // simply dropped.
                if (meleeTick != null && mind.level().getGameTime() - meleeTick <= 10) {
                    playExtra.invoke(entry.state(), "extra1");
                    if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                        LogUtils.getLogger().info("CALAMITY_ANIMATION melee model={}", model);
                }
                if (previousHurt != null && mind.hurtTime > previousHurt) playExtra.invoke(entry.state(), "extra2");
            }
            SiegerShotWindow shot = shots.get(mind.getUUID());
            // A dead mob's running extra is stopped every frame.
            if (!mind.isAlive()) stopExtra.invoke(entry.state());
            // The tail flag comes from the model suffix. `consume` decides whether the shot window
            // fires now, and underground or forced visuals suppress it.
            if (shot != null && !underground && !forcedVisual
                    && shot.consume(mind.level().getGameTime(), !model.endsWith("_tailless"), mind.isAlive())) {
                playExtra.invoke(entry.state(), "extra0");
                if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                    LogUtils.getLogger().info("CALAMITY_ANIMATION shot model={} entity={}",
                            model, mind.getUUID());
            }
            // The flap-based animation from VerfallYsmState is used by default. A pending attack
            // event replaces it unless dragon fire is charging, and the event is removed either
            // way.
            if (model.startsWith("calamity_verfall_") && mind.isAlive()) {
                String action = verfallStates.computeIfAbsent(
                        mind.getUUID(), id -> new VerfallYsmState()).poll(
                                (int) number(mind, "getFlapAnimationTicks"), dragonFire);
                VisualAttackEvent verfallAction = verfallEvents.remove(mind.getUUID());
                if (verfallAction != null && !dragonFire) {
                    String attack = VerfallYsmState.action(
                            verfallAction.action(),
                            mind.level().getGameTime() - verfallAction.tick());
                    if (!attack.isEmpty()) action = attack;
                }
                if (!action.isEmpty()) {
                    playExtra.invoke(entry.state(), action);
                    if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                        LogUtils.getLogger().info("VERFALL_ANIMATION {} model={}", action, model);
                }
            }
            VisualAttackEvent hindenburgEvent = hindenEvents.remove(mind.getUUID());
            if (hindenburgEvent != null && mind.isAlive()) {
                String action = HindenburgYsmState.action(hindenburgEvent.action(),
                        mind.level().getGameTime() - hindenburgEvent.tick());
                if (!action.isEmpty()) {
                    playExtra.invoke(entry.state(), action);
                    if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                        LogUtils.getLogger().info("HINDENBURG_ANIMATION {} model={}", action, model);
                }
            }
            // StahlCombatPoseRules returns "STOP", "" or an action name. A missing combat snapshot
            // is passed as age Long.MAX_VALUE, which makes it the oldest possible.
            if (model.startsWith("calamity_stahl_")) {
                var combat = stahlCombatSnapshots.get(mind.getUUID());
                String action = StahlCombatPoseRules.next(mind.isAlive(),
                        !model.endsWith("_sawless"),
                        combat != null && combat.engaged(),
                        combat == null ? Long.MAX_VALUE :
                                mind.level().getGameTime() - combat.tick(),
                        Boolean.TRUE.equals(extraPlaying.invoke(entry.state())),
                        (String) extraName.invoke(entry.state()));
                if (action.equals("STOP")) stopExtra.invoke(entry.state());
                else if (!action.isEmpty()) {
                    playExtra.invoke(entry.state(), action);
                }
            }
            // The translate and scale stay inside this push/pop, and the finally restores the
            // caller's pose even if drawing throws.
            pose.pushPose();
            try {
                // A riding mob and its proxy can have different seat attachment points, so the
                // pose is shifted by their difference.
                if (mind.isPassenger() && mind.getVehicle() != null) {
                    var vehicle = mind.getVehicle();
                    net.minecraft.world.phys.Vec3 rider =
                        mind.getVehicleAttachmentPoint(vehicle).subtract(
                                player.getVehicleAttachmentPoint(vehicle));
                    pose.translate(rider.x, rider.y, rider.z);
                }
                // Howitzer models are drawn at 2.4 times size, Stahl at 2.1 and all others at
                // 1.85.
                float modelScale = model.startsWith("calamity_howitzer_") ? 2.4F
                        : model.startsWith("calamity_stahl_") ? 2.1F : 1.85F;
                pose.scale(modelScale, modelScale, modelScale);
                draw.invoke(renderer, player, bodyYaw, partialTick, pose, buffer, light);
                // After the draw, a Stahl extra that the rules report as finished is stopped,
                // based on whether an extra is playing, its name and whether its stage equals the
                // stopped marker.
                if (model.startsWith("calamity_stahl_")
                        && StahlCombatPoseRules.finishedAction(
                                Boolean.TRUE.equals(extraPlaying.invoke(entry.state())),
                                (String) extraName.invoke(entry.state()),
                                extraStopped.equals(extraStage.invoke(
                                        entry.state(), extraController))))
                    stopExtra.invoke(entry.state());
            } finally {
                pose.popPose();
            }
            // Drawn after the pop, so the grasp visual uses the caller's unscaled pose.
            if (model.startsWith("calamity_kraken_")) {
                KrakenGraspVisual.render(mind, partialTick, pose, buffer, light);
            }
            availability = "已启用 YSM：" + model;
            if (!reported) { reported = true;
                LogUtils.getLogger().info(
                        "NATIVE_CALAMITY native render invoked model={} sourceGround={} supported={} walk={}",
                        model, mind.onGround(), supportedFoot, mind.walkAnimation.speed());
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            failed = true;
            LogUtils.getLogger().error("NATIVE_CALAMITY failed; original renderer retained", error);
            return false;
        }
    }
}
