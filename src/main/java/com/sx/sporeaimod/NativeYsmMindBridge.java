package com.sx.sporeaimod;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.attachment.AttachmentType;

import org.joml.Quaternionf;

public final class NativeYsmMindBridge {
    /**
     * Holds the proxy and its attachment state, the mind's numeric entity id used for pruning, the
     * model name the state was selected with, and whether crank pose files were found for that
     * model when the entry was created.
     */
    private record Entry(Proxy player, Object state, int entityId, String model, boolean crankReady) {}
    /** One independent RemotePlayer view of a mind entity. */
    public static final class Proxy extends RemotePlayer {
        /**
         * The weak reference keeps a cached proxy from holding a removed mind; each override below
         * returns a fixed default (right arm, north, empty stack, zero or false) once the mind has
         * been collected.
         */
        private final WeakReference<HumanoidMindEntity> source;
        Proxy(HumanoidMindEntity mind) {
            // The cast assumes the mind lives in a client level, and the random profile UUID makes
            // each proxy a distinct player.
            super((ClientLevel) mind.level(), new GameProfile(UUID.randomUUID(), "MindYsmProxy"));
            this.source = new WeakReference<>(mind);
        }
        private HumanoidMindEntity source() { return source == null ? null : source.get(); }
        /**
         * The overrides below forward riding, sleeping, item-use, visibility and glow queries to
         * the mind, because the model renderer reads them from the player it draws.
         */
        @Override public HumanoidArm getMainArm() { HumanoidMindEntity s = source(); return s == null ? HumanoidArm.RIGHT : s.getMainArm(); }
        @Override public boolean isPassenger() { HumanoidMindEntity s = source(); return s != null && s.isPassenger(); }
        @Override public Entity getVehicle() { HumanoidMindEntity s = source(); return s == null ? null : s.getVehicle(); }
        @Override public boolean isSleeping() { HumanoidMindEntity s = source(); return s != null && s.isSleeping(); }
        @Override public Optional<BlockPos> getSleepingPos() { HumanoidMindEntity s = source(); return s == null ? Optional.empty() : s.getSleepingPos(); }
        @Override public Direction getBedOrientation() { HumanoidMindEntity s = source(); return s == null ? Direction.NORTH : s.getBedOrientation(); }
        @Override public boolean isUsingItem() { HumanoidMindEntity s = source(); return s != null && s.isUsingItem(); }
        @Override public ItemStack getUseItem() { HumanoidMindEntity s = source(); return s == null ? ItemStack.EMPTY : s.getUseItem(); }
        @Override public int getUseItemRemainingTicks() { HumanoidMindEntity s = source(); return s == null ? 0 : s.getUseItemRemainingTicks(); }
        @Override public boolean isInvisible() { HumanoidMindEntity s = source(); return s != null && s.isInvisible(); }
        @Override public boolean isInvisibleTo(Player viewer) { HumanoidMindEntity s = source(); return s != null && s.isInvisibleTo(viewer); }
        @Override public boolean isCurrentlyGlowing() { HumanoidMindEntity s = source(); return s != null && s.isCurrentlyGlowing(); }
    }

    /**
     * Keyed by mind UUID and emptied by clear(), so entries go away on a level change, on reset()
     * or when a newer bridge is constructed.
     */
    private final Map<UUID, Entry> entries = new HashMap<>();
    private Object renderer;
    private AttachmentType<?> attachment;
    /**
     * The constructor resolves all of these on the attachment's state class; if a lookup throws,
     * the later fields and the renderer stay null and failed is set.
     */
    private Method select, ready, draw, refresh, loaded, dispose, playExtra, stopExtra, extraPlaying, extraName;
    /**
     * Static because models() is static; calling it yields a Map whose keys are model names.
     */
    private static Method catalog;
    /**
     * Text returned by status(); the constructor and every render path overwrite it with the
     * latest outcome.
     */
    private static String availability = "未安装 YSM 2.6.5";
    /**
     * Most recently constructed bridge; Preview and reset() work only through it.
     */
    private static NativeYsmMindBridge active;
    /**
     * failed turns native rendering off for this bridge after any error; reported limits the
     * success log to the first drawn frame.
     */
    private boolean failed, reported;
    /**
     * Level the entries were created in, compared by identity so that entering another level
     * disposes every state.
     */
    private Object level;
    private final EntityRendererProvider.Context context;

    public NativeYsmMindBridge(EntityRendererProvider.Context context) {
        this.context = context;
        // Disposes the old bridge's states before replacing it, so a renderer rebuild does not
        // leave them allocated.
        if (active != null) active.clear();
        active = this;
        Optional<? extends ModContainer> mod = ModList.get().getModContainerById("yes_steve_model");
        if (mod.isEmpty()) return;
        // Only an exact version string match continues; any other version leaves every reflective
        // handle null and changes only the status text.
        if (!"2.6.5-neoforge+mc1.21.1".equals(mod.get().getModInfo().getVersion().toString())) {
            availability = "当前仅适配 YSM 2.6.5 / NeoForge 1.21.1"; return;
        }
        try {
            Class<?> state = Class.forName("com.elfmcys.yesstevemodel.OoooO0OO0000O00oo0Oo00OO");
            attachment = (AttachmentType<?>) state.getField("oOo0OO0O0o000OO0O000oo0o").get(null);
            select = state.getMethod("oOo0OO0O0o000OO0O000oo0o", String.class, String.class);
            ready = state.getMethod("oOooO00OOooOO0ooo000o0o0");
            refresh = state.getMethod("O0oo0O0O0O0oO0oooOOo00o0");
            loaded = state.getMethod("OOO0oooOOo00OOooo0OooOOo");
            dispose = state.getMethod("oo000ooO0O00oo0OO0ooO000");
            playExtra = state.getMethod("OoooO0OO0000O00oo0Oo00OO", String.class);
            stopExtra = state.getMethod("o00oO00o0Oo0oO0OoOO00OOO");
            extraPlaying = state.getMethod("OO0Oo0O00OOOo0oOo0oooooO");
            extraName = state.getMethod("OO0O0OooOoO000OooOO00O00");
            catalog = Class.forName("com.elfmcys.yesstevemodel.oo0o0Oooo0OOO00OOo0OO000").getMethod("oOoo00O0o0oO0o0oO00OO0O0");
            Class<?> type = Class.forName("com.elfmcys.yesstevemodel.Oo00o00OOooooO0OooooOooO");
            renderer = type.getConstructor(EntityRendererProvider.Context.class).newInstance(context);
            draw = type.getMethod("oOo0OO0O0o000OO0O000oo0o", Player.class, float.class, float.class,
                    PoseStack.class, MultiBufferSource.class, int.class);
            availability = "YSM 已接入；等待模型同步";
        } catch (ReflectiveOperationException | LinkageError ex) {
            failed = true; LogUtils.getLogger().warn("NATIVE_MIND unavailable; original renderer retained", ex);
        }
    }

    /**
     * Keeps the catalog keys that are strings, prefixes them with "ysm:" and sorts them, so keys
     * {b, a} give [ysm:a, ysm:b]; an unresolved catalog or a throwing call gives an empty list.
     */
    public static List<String> models() {
        if (catalog == null) return List.of();
        try {
            return ((Map<?, ?>) catalog.invoke(null)).keySet().stream().filter(String.class::isInstance)
                    .map(x -> "ysm:" + x).sorted().toList();
        } catch (ReflectiveOperationException | RuntimeException ex) { return List.of(); }
    }

    public static String status() { return availability; }

    /** Renders appearance previews directly into the screen's GuiGraphics batches. */
    public static final class Preview implements AutoCloseable {
        /**
         * Bridge whose state this preview holds; a change of active bridge forces the preview to
         * rebuild.
         */
        private NativeYsmMindBridge owner;
        private RemotePlayer player;
        private Object state;
        /**
         * model is the selection currently built, and error caches its failure so a broken
         * selection is not retried each frame until the selection changes or close() runs.
         */
        private String model = "", error = "";
        /**
         * Millisecond time the current external preview started, turned into ticks at 50 ms per
         * tick.
         */
        private long started;
        private OpenMindModel legacy;
        private ResourceLocation legacyTexture;
        private HumanoidMindEntity legacyEntity;

        private String renderLegacy(GuiGraphics gui, String selection, int x, int bottom, float scale, float yaw) {
            if (active == null) return "等待渲染环境";
            // A cached failure is returned as long as the selection stays the same.
            if (selection.equals(model) && !error.isEmpty()) return error;
            try {
                // Rebuilds on a new selection, a new active bridge or a missing model; close()
                // first releases the previous texture and external state.
                if (!selection.equals(model) || owner != active || legacy == null) {
                    close(); owner = active; model = selection;
                    // Both paths are made real and normalized, so the startsWith check turns away
                    // selections that lead outside the model root, and the root itself is refused.
                    Path root = OpenModelClient.ROOT.toRealPath(); Path p = root.resolve(selection).normalize().toRealPath();
                    if (!p.startsWith(root) || p.equals(root)) throw new IOException("Invalid model path");
                    // A random texture id per load keeps loads apart; close() releases it.
                    legacyTexture = ResourceLocation.fromNamespaceAndPath(
                            "spore_ai", "preview/" + UUID.randomUUID());
                    legacy = OpenModelAssets.load(p, owner.context, legacyTexture);
                    // A fresh mind entity serves only as the animation input for setupAnim.
                    legacyEntity = Sporeai.MIND_GIRL.get().create(Minecraft.getInstance().level);
                }
                // Age in ticks is milliseconds modulo 1,000,000 divided by 50, so 123,450 ms gives
                // 2469 ticks; the modulo keeps the float small.
                legacy.setupAnim(legacyEntity, 0, 0,
                        (float) (Util.getMillis() % 1_000_000L) / 50.0f, 0, 0);
                // Flushing before and after the draw keeps earlier GUI batches out of the entity
                // lighting and sends the model out while that lighting is set.
                gui.flush(); PoseStack poses = gui.pose();
                poses.pushPose();
                Lighting.setupForEntityInInventory();
                try {
                    // Anchors the model at x and bottom with z 100, mirrors depth, turns it half a
                    // turn about Z so it stands upright on screen, then spins it by yaw.
                    poses.translate(x, bottom, 100.0f); poses.scale(scale, scale, -scale);
                    poses.mulPose(new Quaternionf().rotationZ(Mth.PI).rotateY((float) Math.toRadians(yaw)));
                    poses.scale(-1.0f, -1.0f, 1.0f); poses.translate(0.0, -1.5, 0.0);
                    legacy.renderToBuffer(poses, gui.bufferSource().getBuffer(
                                    RenderType.entityCutoutNoCull(legacyTexture)),
                            LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1);
                    gui.flush();
                } finally { poses.popPose(); Lighting.setupFor3DItems(); }
                return "";
            } catch (Exception ex) {
                error = "旧模型无法预览，请检查文件";
                LogUtils.getLogger().warn("Legacy appearance preview {}", selection, ex);
                return error;
            }
        }

        /**
         * Needs a loaded level; selections starting with "ysm:" go to the external renderer and
         * all others are treated as legacy model paths.
         */
        public String render(GuiGraphics gui, String selection, int x, int bottom, float scale, float yaw) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return "进入世界后可预览";
            if (!selection.startsWith("ysm:")) return renderLegacy(gui, selection, x, bottom, scale, yaw);
            if (active == null || active.renderer == null) return "请安装兼容的 YSM 模组";
            if (!error.isEmpty() && selection.equals(model)) return error;
            try {
                // A level change also forces a rebuild, since the preview player is created in one
                // specific ClientLevel.
                if (owner != active || !selection.equals(model) || player == null || player.level() != mc.level) {
                    close(); owner = active; model = selection; started = Util.getMillis();
                    player = new RemotePlayer(mc.level, new GameProfile(UUID.randomUUID(), "MindPreview"));
                    player.getFoodData().setFoodLevel(20); player.setOnGround(true);
                    state = player.getData(owner.attachment);
                    // substring(4) drops the "ysm:" prefix, so "ysm:foo" selects "foo".
                    owner.select.invoke(state, selection.substring(4), null);
                }
                // Elapsed time drives animation: 2,500 ms since start gives tickCount 50.
                player.tickCount = (int) ((Util.getMillis() - started) / 50L);
                // Adding 180 turns yaw 0 toward the viewer; current and previous rotations are set
                // equal so interpolation adds no motion.
                player.yBodyRot = player.yBodyRotO = 180 + yaw;
                player.yHeadRot = player.yHeadRotO = 180 + yaw;
                player.setYRot(180 + yaw); player.yRotO = 180 + yaw;
                owner.refresh.invoke(state);
                // Both checks must return Boolean.TRUE; null or false shows the loading text until
                // a later frame.
                if (!Boolean.TRUE.equals(owner.ready.invoke(state))
                        || !Boolean.TRUE.equals(owner.loaded.invoke(state))) return "模型加载中…";

                gui.flush(); PoseStack poses = gui.pose(); poses.pushPose();
                Lighting.setupForEntityInInventory();
                try {
                    poses.translate(x, bottom, 100.0f);
                    poses.scale(scale, scale, -scale); poses.mulPose(new Quaternionf().rotationZ(Mth.PI));
                    // Drawn with zero yaw, partial tick 1 and full-bright light, since the pose
                    // stack already holds the screen rotation.
                    owner.draw.invoke(owner.renderer, player, 0.0f, 1.0f, poses, gui.bufferSource(), LightTexture.FULL_BRIGHT);
                    gui.flush();
                } finally { poses.popPose(); Lighting.setupFor3DItems(); }
                return "";
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                error = "预览暂不可用；仍可应用模型";
                LogUtils.getLogger().warn("YSM screen preview failed for {}", selection, ex);
                return error;
            }
        }

        /**
         * Disposes the external state, clears error so the next render retries, and releases the
         * legacy texture; a second call finds nothing left to free.
         */
        @Override public void close() {
            if (owner != null && state != null) try { owner.dispose.invoke(state); }
            catch (ReflectiveOperationException ignored) {}
            owner = null; state = null; player = null; model = ""; error = "";
            if (legacyTexture != null) {
                Minecraft.getInstance().getTextureManager().release(legacyTexture);
            }
            legacy = null; legacyEntity = null; legacyTexture = null;
        }
    }

    public static void reset() { if (active != null) active.clear(); }
    private void clear() {
        // Dispose failures are ignored so one bad state does not stop the rest from being freed.
        if (dispose != null) for (Entry e : entries.values()) try { dispose.invoke(e.state()); } catch (ReflectiveOperationException ignored) {}
        entries.clear(); level = null;
    }
    /**
     * Tick of the last prune, shared by every mind this bridge renders.
     */
    private int lastPrune;

    /**
     * Returns true only when the external model was drawn; false tells the caller to use its own
     * renderer.
     */
    public boolean render(HumanoidMindEntity mind, float yaw, float partial, PoseStack poses,
            MultiBufferSource buffers, int light) {
        String selection = MindAppearanceSelections.selected(mind);
        String requested = selection.startsWith("ysm:") ? selection.substring(4) : "";
        Entry previous = entries.get(mind.getUUID());
        // Runs before the early returns, so switching a mind back to a non-external look still
        // disposes its old state.
        if (previous != null && !previous.model().equals(requested)) {
            try { dispose.invoke(previous.state()); } catch (ReflectiveOperationException ignored) {}
            entries.remove(mind.getUUID());
        }
        if (requested.isEmpty()) return false;
        if (renderer == null || failed) return false;
        try {
            if (level != mind.level()) { clear(); level = mind.level(); }
            // Prunes once the tick count has moved more than 100 past the mark or dropped below
            // it: with lastPrune 500, tickCount 601 or 12 both prune.
            if (mind.tickCount - lastPrune > 100 || mind.tickCount < lastPrune) {
                lastPrune = mind.tickCount;
                var it = entries.entrySet().iterator();
                while (it.hasNext()) {
                    // An entry is stale when its stored id no longer resolves in this level or
                    // resolves to an entity with another UUID.
                    var e = it.next(); var m = ((ClientLevel) level).getEntity(e.getValue().entityId());
                    if (m == null || !m.getUUID().equals(e.getKey())) { dispose.invoke(e.getValue().state()); it.remove(); }
                }
            }
            // A model absent from the catalog is not selected; the mind keeps its original look
            // and the status names the model.
            if (!((Map<?, ?>) catalog.invoke(null)).containsKey(requested)) { availability = "YSM 模型未就绪，使用原外观：" + requested; return false; }
            Entry e = entries.get(mind.getUUID());
            if (e == null) {
                Proxy player = new Proxy(mind);
                Object state = player.getData(attachment); select.invoke(state, requested, null);
                // Crank readiness is checked once, against the custom model folder under the
                // config directory, and then stays fixed for the entry.
                e = new Entry(player, state, mind.getId(), requested,
                        MindYsmCrankPoseRules.installed(FMLPaths.CONFIGDIR.get()
                                .resolve("yes_steve_model/custom"), requested));
                entries.put(mind.getUUID(), e);
                LogUtils.getLogger().info("NATIVE_MIND independent proxy created entity={} proxy={}",
                        mind.getUUID(), player.getUUID());
            }
            // Current and previous positions and rotations are both copied so the renderer's
            // partial-tick interpolation matches the mind.
            RemotePlayer p = e.player(); p.setPos(mind.position());
            p.xo = mind.xo; p.yo = mind.yo; p.zo = mind.zo;
            p.xOld = mind.xOld; p.yOld = mind.yOld; p.zOld = mind.zOld;
            p.setYRot(mind.getYRot()); p.yRotO = mind.yRotO;
            p.setXRot(mind.getXRot()); p.xRotO = mind.xRotO;
            p.yBodyRot = mind.yBodyRot; p.yBodyRotO = mind.yBodyRotO;
            p.yHeadRot = mind.yHeadRot; p.yHeadRotO = mind.yHeadRotO;
            // The walk animation advances once per mind tick: adding the position difference
            // brings the proxy to the mind's position, and extra frames within the same tick skip
            // it.
            if (p.tickCount != mind.tickCount) {
                p.walkAnimation.update(mind.walkAnimation.position() - p.walkAnimation.position(), 1.0f);
                p.walkAnimation.setSpeed(mind.walkAnimation.speed());
            }
            p.tickCount = mind.tickCount; p.attackAnim = mind.attackAnim; p.oAttackAnim = mind.oAttackAnim;
            p.swinging = mind.swinging; p.swingTime = mind.swingTime; p.swingingArm = mind.swingingArm;
            p.setPose(mind.getPose()); p.setDeltaMovement(mind.getDeltaMovement());
            var box = mind.getBoundingBox();
            // Counts as grounded when vertical movement since last tick is under 0.01 and a block
            // lies in a thin slab from 0.06 below the feet to 0.001 above; y 64.0 with yOld 64.005
            // over a floor qualifies.
            boolean supported = Math.abs(mind.getY() - mind.yOld) < 0.01 && mind.level().getBlockCollisions(
                    mind, new AABB(box.minX, box.minY - 0.06,
                            box.minZ, box.maxX, box.minY + 0.001, box.maxZ)).iterator().hasNext();
            p.setOnGround(mind.onGround() || supported);
            p.walkDist = mind.walkDist; p.walkDistO = mind.walkDistO;
            p.setSprinting(mind.isSprinting()); p.setShiftKeyDown(mind.isShiftKeyDown());
            p.hurtTime = mind.hurtTime; p.deathTime = mind.deathTime;
            for (var slot : EquipmentSlot.values()) {
                // Armor slots are left empty when the mind hides armor; every other slot copies
                // the mind's item.
                p.setItemSlot(slot, slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                        && !mind.isShowArmor() ? ItemStack.EMPTY : mind.getItemBySlot(slot));
            }
            refresh.invoke(e.state());
            // Until the state is ready and loaded, false keeps the original renderer and the
            // status says loading.
            if (!Boolean.TRUE.equals(ready.invoke(e.state()))
                    || !Boolean.TRUE.equals(loaded.invoke(e.state()))) {
                availability = "YSM 正在加载，使用原外观：" + requested; return false;
            }
            if (e.crankReady()) {
                boolean playing = Boolean.TRUE.equals(extraPlaying.invoke(e.state()));
                String current = String.valueOf(extraName.invoke(e.state()));
                String action = MindYsmCrankPoseRules.next(mind.isAlive(),
                        mind.isCrankWorking(), mind.getMainArm() == HumanoidArm.RIGHT,
                        playing, current);
                // "STOP" stops the extra animation, an empty action leaves it as it is, and any
                // other string is played by that name.
                if ("STOP".equals(action)) stopExtra.invoke(e.state());
                else if (!action.isEmpty()) playExtra.invoke(e.state(), action);
                // Suppress the swing animation while the crank pose plays.
                if (mind.isCrankWorking()) {
                    p.attackAnim = 0.0F; p.oAttackAnim = 0.0F;
                    p.swinging = false; p.swingTime = 0;
                }
            }
            poses.pushPose();
            try {
                // Shifts by the difference between the mind's and the proxy's attachment points so
                // the proxy sits where the mind rides.
                if (mind.isPassenger() && mind.getVehicle() != null) {
                    Vec3 offset = mind.getVehicleAttachmentPoint(mind.getVehicle())
                            .subtract(p.getVehicleAttachmentPoint(mind.getVehicle()));
                    poses.translate(offset.x, offset.y, offset.z);
                }
                // The pushed pose limits the riding offset to this draw, and the finally block
                // pops it even when the call throws.
                draw.invoke(renderer, p, yaw, partial, poses, buffers, light);
            }
            finally { poses.popPose(); }
            availability = "已启用 YSM：" + requested;
            if (!reported) {
                reported = true;
                LogUtils.getLogger().info(
                        "NATIVE_MIND native render invoked model={} sourceGround={} supported={} walk={}",
                        requested, mind.onGround(), supported, mind.walkAnimation.speed());
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            // Any error sets failed, so later calls on this bridge return false before any
            // reflective call.
            failed = true; LogUtils.getLogger().error("NATIVE_MIND failed; original renderer retained", ex);
            return false;
        }
    }
}
