/*
 * Client-side setup and state for the mod. The constructor registers the config screen, renderers,
 * particles, menu screens and key bindings on the mod bus, and per-frame and per-tick listeners on
 * the game bus. The static ClientData fields form a client cache that applyMindList and the other
 * apply methods fill, and that the HUD, key handlers and navigation label read. Key presses toggle
 * the HUD, open the monitor screen or ask the server for a mount skill. While a mind is the
 * navigation target and the monitor is closed, the tick handler requests a fresh mind list once
 * every interval.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.compat.CreateCompatLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Loaded only on the physical client, under the same mod id as the common entry point.
 */
@Mod(value = "spore_ai", dist = Dist.CLIENT)
public final class SporeaiClient {
    /**
     * Client ticks between mind-list requests while navigating; at the standard 20 ticks per
     * second this is about once a second.
     */
    private static final int NAVIGATION_REFRESH_INTERVAL_TICKS = 20;

    /**
     * Default key U; onKeyInput flips showUI with it. Like the other two bindings, it works only
     * after onKeyRegister has registered it.
     */
    public static final KeyMapping TOGGLE_UI = new KeyMapping(
            "key.spore_ai.mind_monitor",
            GLFW.GLFW_KEY_U,
            "key.categories.spore_ai");
    /**
     * Default key I; opens MindMonitorScreen only when no other screen is open.
     */
    public static final KeyMapping SELECT_MIND = new KeyMapping(
            "key.spore_ai.select_mind",
            GLFW.GLFW_KEY_I,
            "key.categories.spore_ai");
    /**
     * Default key J; sends a mount-skill request only while the player is the manual rider of
     * their vehicle.
     */
    public static final KeyMapping MOUNT_SKILL = new KeyMapping(
            "key.spore_ai.mount_skill",
            GLFW.GLFW_KEY_J,
            "key.categories.spore_ai");
    /**
     * Shared by the key handler and the HUD renderer; starts hidden and is not reset by
     * onClientLogout.
     */
    public static boolean showUI = false;
    /**
     * Ticks since the last mind-list request. It is reset to 0 whenever navigation is inactive, so
     * the first request after navigation starts comes a full interval later.
     */
    private int navigationRefreshTicks;

    public SporeaiClient(ModContainer modContainer, IEventBus modEventBus) {
        // Each section the ConfigurationScreen opens is built as an AIConfigurationSectionScreen
        // instead of the default section screen.
        modContainer.registerExtensionPoint(
                IConfigScreenFactory.class,
                (container, parent) -> new ConfigurationScreen(
                        container,
                        parent,
                        (screen, type, config, title) ->
                                new AIConfigurationSectionScreen(screen, type, config, title)));

        // Mod-bus listeners run once during loading; the game-bus listeners below run throughout
        // play. Method references keep navigationRefreshTicks on this instance.
        modEventBus.addListener(this::registerRenderers);
        modEventBus.addListener(this::onKeyRegister);
        modEventBus.addListener(this::registerParticleProviders);
        modEventBus.addListener(this::registerScreens);
        // Passes whether the Create mod is loaded, so the loader itself decides whether to add
        // compat hooks.
        CreateCompatLoader.registerClient(
                ModList.get().isLoaded("create"),
                modEventBus);

        NeoForge.EVENT_BUS.addListener(this::onKeyInput);
        NeoForge.EVENT_BUS.addListener(this::onClientTick);
        NeoForge.EVENT_BUS.addListener(this::onRenderGui);
        NeoForge.EVENT_BUS.addListener(this::onRenderLivingPre);
        NeoForge.EVENT_BUS.addListener(this::onClientLogout);
    }

    /**
     * 触发物品激活动画
     */
    public static void playHiveTotemAnimation() {
        Minecraft mc = Minecraft.getInstance();
        // Skipped when there is no local player, as before a world is joined.
        if (mc.player != null) {
            mc.gameRenderer.displayItemActivation(
                    new ItemStack(Sporeai.HIVE_TOTEM.get())
            );
        }
    }

    // --- 客户端数据 ---
    public static class ClientData {
        /**
         * Affection of the current mind, read by the HUD; applyMindList sets it to 0 when there is
         * no active mind.
         */
        public static double affection = 50.0;
        /**
         * Nutrients of the current mind; playerPoints below holds the player's private nutrients
         * and is set on every applyMindList call.
         */
        public static int hivePoints = 0;
        public static int playerPoints = 0;
        /**
         * Shown only in the detailed identity line; replaced by a placeholder when there is no
         * active mind.
         */
        public static String mindName = "心智";
        public static String mindId = "";
        public static String mindUuid = "";
        public static int mindCount = 0;
        /**
         * When true, the HUD's first line shows name, id and mind count instead of a generic
         * label.
         */
        public static boolean detailedIdentity = false;
        public static boolean humanForm = false;
        /**
         * Free text appended after the coordinate label in the HUD.
         */
        public static String targetPos = "未找到 (可能已战死或休眠)";
        /**
         * Immutable snapshot. applyMindList copies the incoming list, so later changes to the
         * caller's list do not show here; List.copyOf rejects null elements.
         */
        public static List<Sporeai.MindListEntry> minds = List.of();
        /**
         * Index into minds for the monitor view, where -1 means none. applyMindList recomputes it,
         * and viewedMind bounds-checks it anyway.
         */
        public static int viewedMindIndex = -1;
        public static String activeMindUuid = "";
        /**
         * An empty string means no mind navigation. This and warNavigationTarget exclude each
         * other: setting one through its setter clears the other.
         */
        public static String navigationMindUuid = "";
        /**
         * When set, it takes priority over mind navigation in navigationText.
         */
        private static WarOverviewTrackingRules.Selectable warNavigationTarget;
        /**
         * This and the client tick below are taken in the same applyMindList call, so
         * countdownText can extrapolate remaining time between lists.
         */
        public static long mindListSnapshotServerTick = 0L;
        public static long mindListSnapshotClientTick = 0L;
        /**
         * The four caches are keyed by exact mind UUID. A newer payload for a mind replaces the
         * older one. Result entries go only through the clear methods, and onClientLogout does not
         * empty any of these maps.
         */
        private static final Map<String, MindAIProfilePayloads.SyncMindAIProfilePayload> mindAIProfiles =
                new HashMap<>();
        private static final Map<String, MindAIProfilePayloads.MindAIProfileResultPayload> mindAIProfileResults =
                new HashMap<>();
        private static final Map<String, MindPersonalityPayloads.SyncMindPersonalityPayload> mindPersonalities =
                new HashMap<>();
        private static final Map<String, MindPersonalityPayloads.MindPersonalityResultPayload> mindPersonalityResults =
                new HashMap<>();

        public static void applyMindList(List<Sporeai.MindListEntry> entries,
                                         String activeUuid,
                                         int privatePlayerPoints,
                                         long serverGameTime) {
            // The viewed UUID is read before minds is replaced, so the selection can follow the
            // same mind even if its position in the new list changes.
            String viewedUuid = viewedMind() == null ? "" : viewedMind().mindUuid();
            // A null list becomes an empty snapshot, which gives mindCount 0 and viewedMindIndex
            // -1.
            minds = entries == null ? List.of() : List.copyOf(entries);
            activeMindUuid = activeUuid == null ? "" : activeUuid;
            playerPoints = privatePlayerPoints;
            mindCount = minds.size();
            mindListSnapshotServerTick = serverGameTime;
            mindListSnapshotClientTick = currentClientGameTime();
            // Selection order is: the previously viewed mind, else the active mind, else the first
            // entry, else -1. Example: viewed B, new list [C, A, B] leads to index 2. If B is
            // missing and A is active, the index is 1. If neither matches, it is 0.
            int preserved = indexOf(viewedUuid);
            int activeIndex = indexOf(activeMindUuid);
            viewedMindIndex = preserved >= 0
                    ? preserved
                    : activeIndex >= 0 ? activeIndex : (minds.isEmpty() ? -1 : 0);
            Sporeai.MindListEntry navigationTarget = navigationMind();
            // Mind navigation is dropped when its mind is no longer listed, archived or
            // permanently dead. A war target is not affected.
            if (!navigationMindUuid.isBlank() && (navigationTarget == null
                    || navigationTarget.archived() || navigationTarget.permanentlyDead())) {
                navigationMindUuid = "";
            }

            // With no active mind, the HUD fields switch to placeholders so no stale values show.
            // When a mind is active, these fields are left as they were by this method.
            if (activeMindUuid.isBlank()) {
                mindName = "无可用心智";
                mindId = "";
                mindUuid = "";
                hivePoints = 0;
                affection = 0.0;
                humanForm = false;
                targetPos = "未连接";
            }
        }

        public static void applyMindAIProfile(MindAIProfilePayloads.SyncMindAIProfilePayload payload) {
            // Payloads with a blank UUID are ignored; the same rule holds for the three other
            // apply methods.
            if (payload == null || payload.mindUuid().isBlank()) return;
            mindAIProfiles.put(payload.mindUuid(), payload);
        }

        public static void applyMindAIProfileResult(MindAIProfilePayloads.MindAIProfileResultPayload payload) {
            if (payload == null || payload.mindUuid().isBlank()) return;
            mindAIProfileResults.put(payload.mindUuid(), payload);
        }

        public static MindAIProfilePayloads.SyncMindAIProfilePayload mindAIProfile(String exactMindUuid) {
            // Null for a null or blank id as well as for an unknown mind, so callers need only one
            // null check.
            return exactMindUuid == null || exactMindUuid.isBlank()
                    ? null : mindAIProfiles.get(exactMindUuid);
        }

        public static MindAIProfilePayloads.MindAIProfileResultPayload mindAIProfileResult(String exactMindUuid) {
            return exactMindUuid == null || exactMindUuid.isBlank()
                    ? null : mindAIProfileResults.get(exactMindUuid);
        }

        public static void clearMindAIProfileResult(String exactMindUuid) {
            // Removing an absent key does nothing; the result stays cached until this is called.
            if (exactMindUuid != null) mindAIProfileResults.remove(exactMindUuid);
        }

        public static void applyMindPersonality(MindPersonalityPayloads.SyncMindPersonalityPayload payload) {
            if (payload == null || payload.mindUuid().isBlank()) return;
            mindPersonalities.put(payload.mindUuid(), payload);
        }

        public static void applyMindPersonalityResult(MindPersonalityPayloads.MindPersonalityResultPayload payload) {
            if (payload == null || payload.mindUuid().isBlank()) return;
            mindPersonalityResults.put(payload.mindUuid(), payload);
        }

        public static MindPersonalityPayloads.SyncMindPersonalityPayload mindPersonality(String exactMindUuid) {
            // Same lookup rules as mindAIProfile, against the personality cache.
            return exactMindUuid == null || exactMindUuid.isBlank()
                    ? null : mindPersonalities.get(exactMindUuid);
        }

        public static MindPersonalityPayloads.MindPersonalityResultPayload mindPersonalityResult(String exactMindUuid) {
            return exactMindUuid == null || exactMindUuid.isBlank()
                    ? null : mindPersonalityResults.get(exactMindUuid);
        }

        public static void clearMindPersonalityResult(String exactMindUuid) {
            if (exactMindUuid != null) mindPersonalityResults.remove(exactMindUuid);
        }

        public static Sporeai.MindListEntry viewedMind() {
            // Null when the index is -1 or when a shorter list has left it out of range.
            return viewedMindIndex >= 0 && viewedMindIndex < minds.size()
                    ? minds.get(viewedMindIndex) : null;
        }

        public static void cycleViewedMind(int direction) {
            // Wraparound and empty-list handling are left to MindUiRules.cycleViewedIndex;
            // direction is passed through as given.
            viewedMindIndex = MindUiRules.cycleViewedIndex(
                    viewedMindIndex, minds.size(), direction);
        }

        public static void toggleNavigation(String exactMindUuid) {
            // A null or blank id turns mind navigation off but leaves any war target in place.
            if (exactMindUuid == null || exactMindUuid.isBlank()) {
                navigationMindUuid = "";
                return;
            }
            // Toggling the same UUID twice turns navigation off; a different UUID switches to it.
            navigationMindUuid = exactMindUuid.equals(navigationMindUuid) ? "" : exactMindUuid;
            // Starting mind navigation drops the war target, so only one guide shows.
            if (!navigationMindUuid.isBlank()) warNavigationTarget = null;
        }

        public static boolean isNavigating(String exactMindUuid) {
            return exactMindUuid != null && exactMindUuid.equals(navigationMindUuid);
        }

        public static Sporeai.MindListEntry navigationMind() {
            // Linear search by UUID. It returns null when the mind is not in the current list,
            // which also makes navigationText empty.
            if (navigationMindUuid.isBlank()) return null;
            for (Sporeai.MindListEntry entry : minds) {
                if (navigationMindUuid.equals(entry.mindUuid())) return entry;
            }
            return null;
        }

        public static String navigationText() {
            // The war target wins. Otherwise the entry's stored location goes to MindUiRules with
            // the player's dimension, horizontal position and yaw. The result is empty when there
            // is no target or no player.
            String war = warNavigationText();
            if (!war.isEmpty()) return war;
            Sporeai.MindListEntry entry = navigationMind();
            Minecraft mc = Minecraft.getInstance();
            if (entry == null || mc.player == null) return "";
            String playerDimension = mc.player.level().dimension().location().toString();
            return MindUiRules.navigationText(entry.locationKind(), entry.locationDimension(),
                    entry.locationX(), entry.locationY(), entry.locationZ(),
                    playerDimension, mc.player.getX(), mc.player.getZ(), mc.player.getYRot());
        }

        public static void setWarNavigationTarget(WarOverviewTrackingRules.Selectable target) {
            // Passing null clears both kinds of navigation, because mind navigation is always
            // cleared here.
            warNavigationTarget = target;
            navigationMindUuid = "";
        }

        public static void clearWarNavigationTarget() {
            warNavigationTarget = null;
        }

        public static String warNavigationText() {
            Minecraft mc = Minecraft.getInstance();
            WarOverviewTrackingRules.Selectable target = warNavigationTarget;
            if (target == null || mc.player == null) return "";
            String playerDimension = mc.player.level().dimension().location().toString();
            // War coordinates are doubles and are rounded with Math.round to the int form the
            // entry path uses. Example: 10.5 becomes 11 and -10.5 becomes -10. The location kind
            // is always LAST_KNOWN.
            return MindUiRules.navigationText("LAST_KNOWN", target.dimension(),
                    (int) Math.round(target.x()), (int) Math.round(target.y()),
                    (int) Math.round(target.z()), playerDimension,
                    mc.player.getX(), mc.player.getZ(), mc.player.getYRot());
        }

        public static String countdownText(Sporeai.MindListEntry entry) {
            if (entry == null) return "";
            // Tumor kinds pass the raw target tick to MindUiRules, without extrapolating from the
            // snapshot.
            if ("TUMOR_UNKNOWN".equals(entry.countdownKind())
                    || "TUMOR_GROWTH".equals(entry.countdownKind())) {
                return MindUiRules.countdownText(entry.countdownKind(),
                        entry.countdownTargetTick());
            }
            // NONE or a negative target tick means nothing is shown.
            if ("NONE".equals(entry.countdownKind()) || entry.countdownTargetTick() < 0L) {
                return "";
            }
            // Clamped at 0 because the client game time can fall below the snapshot, for example
            // when the level changes. Example: snapshot client tick 500 and current tick 560 give
            // 60 elapsed ticks, passed with the snapshot server tick to remainingCountdownTicks.
            long elapsedClientTicks = Math.max(0L,
                    currentClientGameTime() - mindListSnapshotClientTick);
            long remaining = MindUiRules.remainingCountdownTicks(
                    entry.countdownTargetTick(), mindListSnapshotServerTick, elapsedClientTicks);
            return MindUiRules.countdownText(entry.countdownKind(), remaining);
        }

        private static long currentClientGameTime() {
            Minecraft mc = Minecraft.getInstance();
            // 0 when no level is loaded, so a list that arrives then records 0 as its client tick.
            return mc.level == null ? 0L : mc.level.getGameTime();
        }

        private static int indexOf(String uuid) {
            // -1 for a null, blank or unlisted UUID; with duplicate UUIDs the first match wins.
            if (uuid == null || uuid.isBlank()) return -1;
            for (int i = 0; i < minds.size(); i++) {
                if (uuid.equals(minds.get(i).mindUuid())) return i;
            }
            return -1;
        }
    }

    /**
     * 注册菜单屏幕（只在客户端运行）
     */
    private void registerScreens(RegisterMenuScreensEvent event) {
        // Binds the MIND_GIRL_MENU menu type to MindGirlScreen, so server-opened menus of that
        // type show this screen.
        event.register(Sporeai.MIND_GIRL_MENU.get(),
                (MindGirlMenu menu, Inventory playerInv, Component title) ->
                        new MindGirlScreen(menu, playerInv, title));
    }

    private void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Mind-girl entities are drawn with HumanoidMindRenderer.
        event.registerEntityRenderer(Sporeai.MIND_GIRL.get(), HumanoidMindRenderer::new);
    }

    private void registerParticleProviders(RegisterParticleProvidersEvent event) {
        // Magic-circle particles get their sprite set through MagicCircleParticle.Provider.
        event.registerSpriteSet(Sporeai.MAGIC_CIRCLE.get(),
                MagicCircleParticle.Provider::new);
    }

    private void onKeyRegister(RegisterKeyMappingsEvent event) {
        // All three bindings must be registered here, or their consumeClick never reports presses.
        event.register(TOGGLE_UI);
        event.register(SELECT_MIND);
        event.register(MOUNT_SKILL);
    }

    private void onKeyInput(InputEvent.Key event) {
        // consumeClick takes one queued press per call, so several quick presses are handled over
        // several key events. Each toggle sends the new state along with ClientData.mindUuid,
        // which is empty when there is no active mind.
        if (TOGGLE_UI.consumeClick()) {
            showUI = !showUI;
            // 将当前心智 UUID 一起发送
            PacketDistributor.sendToServer(
                    new Sporeai.ToggleGlowPayload(showUI, ClientData.mindUuid));
        }

        // I键：打开心智监视器界面
        if (SELECT_MIND.consumeClick()) {
            Minecraft mc = Minecraft.getInstance();
            // The monitor opens only when no other screen is open, so it never replaces chat or an
            // inventory.
            if (mc.player != null && mc.screen == null) {
                mc.setScreen(new MindMonitorScreen());
            }
        }
        if (MOUNT_SKILL.consumeClick()) {
            Minecraft mc = Minecraft.getInstance();
            // Requires a vehicle that SporeRideManager reports this player rides manually; the
            // server receives the vehicle's entity id.
            if (mc.player != null
                    && mc.player.getVehicle() != null
                    && SporeRideManager.isManualRider(
                    mc.player.getVehicle(), mc.player)) {
                PacketDistributor.sendToServer(
                        new Sporeai.UseMountSkillPayload(
                                mc.player.getVehicle().getId()));
            }
        }
    }

    /**
     * 每 tick 处理客户端逻辑
     */
    private void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // No requests are sent without a player, without mind navigation, or while the monitor is
        // open. Resetting the counter makes the interval start over once these conditions clear.
        if (mc.player == null || ClientData.navigationMindUuid.isBlank()
                || mc.screen instanceof MindMonitorScreen) {
            navigationRefreshTicks = 0;
            return;
        }
        // With the pre-increment, the request goes out on the 20th qualifying tick, then every 20
        // ticks.
        if (++navigationRefreshTicks >= NAVIGATION_REFRESH_INTERVAL_TICKS) {
            navigationRefreshTicks = 0;
            PacketDistributor.sendToServer(new Sporeai.RequestMindListPayload());
        }
    }

    private void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the war and token snapshots and the war target. The mind navigation UUID, showUI
        // and the ClientData caches stay as they are.
        WarOverviewPayloads.clearClientSnapshots();
        TokenUsagePayloads.clearClientSnapshot();
        ClientData.clearWarNavigationTarget();
    }

    /**
     * 第一人称时隐藏玩家手动骑乘的坐骑。
     */
    private void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        Minecraft mc = Minecraft.getInstance();
        // Only first-person views are affected; third-person views always draw the mount.
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        // A missing config value counts as enabled; only an explicit false keeps the mount
        // visible.
        if (HiveConfig.HIDE_MOUNT_IN_FIRST_PERSON != null
                && !HiveConfig.HIDE_MOUNT_IN_FIRST_PERSON.get()) {
            return;
        }
        // Cancels rendering only for the entity the player is riding, and only when they ride it
        // manually.
        if (event.getEntity() == mc.player.getVehicle()
                && SporeRideManager.isManualRider(
                event.getEntity(), mc.player)) {
            event.setCanceled(true);
        }
    }

    /**
     * 渲染 UI
     */
    private void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        // The HUD panel draws only when toggled on and the monitor screen is not open.
        if (showUI && !(mc.screen instanceof MindMonitorScreen)) {
            GuiGraphics guiGraphics = event.getGuiGraphics();
            Font font = mc.font;

            double aff = ClientData.affection;
            boolean isHuman = ClientData.humanForm;

            // Falls back to 150 when the config value is unavailable.
            int yandereThresh =
                    HiveConfig.YANDERE_AFFECTION_THRESHOLD != null
                            ? HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()
                            : 150;

            // 1. 逻辑分化判断
            double ratio = aff / Math.max(1, yandereThresh);
            // ratio = affection / max(1, threshold), so a threshold of 0 or less counts as 1.
            // Example: affection 100 with threshold 150 gives ratio 0.667 and 67%. The percent is
            // clamped to 0–100 while the ratio is not; affection 300 gives ratio 2.0 but 100%.
            int percent = Math.max(0, Math.min(100, (int) Math.round(ratio * 100)));
            String titlePrefix;

            // Both forms use five title tiers at 1.0, 0.66, 0.33 and 0.1, with a different label
            // set per form; a ratio of exactly 0.66 falls in the second tier.
            if (isHuman) {
                // --- 人类态判定：治愈系/柔美风格 ---
                if (ratio >= 1.0) {
                    titlePrefix = "§4[至死不渝的爱恋]";
                } else if (ratio >= 0.66) {
                    titlePrefix = "§d[炽热的羁绊]";
                } else if (ratio >= 0.33) {
                    titlePrefix = "§6[悸动的少女]";
                } else if (ratio >= 0.1) {
                    titlePrefix = "§e[温热的灵魂链接]";
                } else {
                    titlePrefix = "§7[断裂的契约残响]";
                }
            } else {
                // --- 真菌态判定：恐怖系/冰冷风格 ---
                if (ratio >= 1.0) {
                    titlePrefix = "§4[血肉共鸣]";
                } else if (ratio >= 0.66) {
                    titlePrefix = "§c[躁动的链接]";
                } else if (ratio >= 0.33) {
                    titlePrefix = "§5[来自她的注视]";
                } else if (ratio >= 0.1) {
                    titlePrefix = "§8[冰冷的真菌意志]";
                } else {
                    titlePrefix = "§7[微弱的异星脑波]";
                }
            }

            // 二级标题
            String identityText;
            // The detailed line formats name, id and count; otherwise a fixed label depends on the
            // form.
            if (ClientData.detailedIdentity) {
                identityText = String.format(
                        "§d当前心智：%s §8#%s §7(%d个心智)",
                        ClientData.mindName,
                        ClientData.mindId,
                        ClientData.mindCount);
            } else {
                identityText = isHuman ? "§d心智娘状态" : "§5心智状态";
            }

            String affectionText = String.format(
                    "%s §f好感度：%.1f §7(%d%%)",
                    titlePrefix,
                    aff,
                    percent);

            // 第三行为资源信息：私人养分与当前心智养分
            String resourceText = String.format(
                    "§7私人养分：§f%d  §7当前心智养分：§f%d",
                    ClientData.playerPoints,
                    ClientData.hivePoints);

            // 2. 布局参数
            int x = HiveConfig.UI_POS_X != null ? HiveConfig.UI_POS_X.get() : 10;
            // Both coordinates default to 10 when config values are unavailable.
            int y = HiveConfig.UI_POS_Y != null ? HiveConfig.UI_POS_Y.get() : 10;

            String radarText;
            // The human form has three radar tiers; the fungal form has two, split at 0.66.
            if (isHuman) {
                if (ratio >= 1.0) {
                    radarText = "§4[爱的信标] 绝对锁定 - 她的眼里只有你一个人";
                } else if (ratio >= 0.66) {
                    radarText = "§d[灵魂羁绊] 雷达已激活 - 她正在乖乖等你回家";
                } else {
                    radarText = "§a[真菌雷达] 视觉增强已启动 - 正在高亮心智娘位置";
                }
            } else {
                if (ratio >= 0.66) {
                    radarText = "§4[血肉共鸣] 视网膜已覆盖 - 她正在狂热地注视着你";
                } else {
                    radarText = "§a[真菌网络] 神经连接已激活 - 正在定位当前心智";
                }
            }

            // 3. 坐标文本
            String label = isHuman ? "§d心智娘" : "§cProto核心";
            String posText = label + " 坐标：§f" + ClientData.targetPos;

            // The panel width is that of the widest of the five lines.
            int maxW = Math.max(
                    Math.max(font.width(identityText), font.width(affectionText)),
                    Math.max(
                            font.width(resourceText),
                            Math.max(font.width(radarText), font.width(posText))
                    )
            );

            // 4. 渲染背景
            int bgColor = 0xA0100C12;
            int frameColor = 0xFF7A2948;

            // The background runs from 5 px above and left of the text to y + 51, covering five 10
            // px lines starting at y. The second fill is a 2 px strip along the top edge.
            guiGraphics.fill(x - 5, y - 5, x + maxW + 5, y + 50 + 1, bgColor);
            guiGraphics.fill(x - 5, y - 5, x + maxW + 5, y - 3, frameColor);

            // 5. 渲染文字：共 5 行
            guiGraphics.drawString(font, identityText, x, y, 0xFFFFFF);
            guiGraphics.drawString(font, affectionText, x, y + 10, 0xFFFFFF);
            guiGraphics.drawString(font, resourceText, x, y + 20, 0xFFFFFF);
            guiGraphics.drawString(font, radarText, x, y + 30, 0xFFFFFF);
            guiGraphics.drawString(font, posText, x, y + 40, 0xFFFFFF);
        }

        // The navigation label is independent of showUI and is hidden only while the monitor is
        // open.
        if (!(mc.screen instanceof MindMonitorScreen)) {
            String navigationText = ClientData.navigationText();
            if (!navigationText.isEmpty()) {
                GuiGraphics guiGraphics = event.getGuiGraphics();
                Font navigationFont = mc.font;
                int width = navigationFont.width(navigationText);
                // Centred on the GUI-scaled width at a fixed y of 12, with 6 px padding at the
                // sides and the box running from 4 px above to 12 px below labelY.
                int labelX = (mc.getWindow().getGuiScaledWidth() - width) / 2;
                int labelY = 12;
                guiGraphics.fill(labelX - 6, labelY - 4,
                        labelX + width + 6, labelY + 12, 0xB0141712);
                // The trailing false draws the text without a drop shadow.
                guiGraphics.drawString(navigationFont, navigationText,
                        labelX, labelY, 0xFFE7D8B8, false);
            }
        }
    }
}
