/*
 * Acts as the mod entry point and the server side of the mind monitor and HUD. The constructor
 * attaches deferred registries, config and listeners to the mod and game buses. registerPayloads
 * routes every client-to-server payload through onServer, which runs the handler on the server
 * thread with a ServerPlayer. Client-bound handlers enqueue updates to SporeaiClient.ClientData.
 * Monitor handlers read HiveWorldData and MultiMindWorldData from the overworld, act, then usually
 * resend the whole list via sendMindList, while a once-per-second tick pushes HUD state
 * deduplicated through LAST_HUD. Right-clicking a dormant HIVE_TOTEM core revives its stored mind.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.compat.CreateCompatLoader;
import com.sx.sporeaimod.creative.SporeAICreativeTabs;
import com.sx.sporeaimod.inventory.MindGirlInventoryPayloads;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import org.slf4j.Logger;

@Mod("spore_ai")
public class Sporeai {
    public static final Logger LOGGER = LogUtils.getLogger();
    private static final String MOD_ID = "spore_ai";
    /** 休眠核心唤醒心智娘的养分代价。 */
    private static final int DORMANT_REVIVAL_COST = 50;
    /**
     * Shared cap for mind list payloads: the SyncMindListPayload constructor truncates to it when
     * sending, and readEntries rejects larger counts when receiving.
     */
    private static final int MAX_MIND_LIST = 256;

    /**
     * These registers do nothing until attached to the mod event bus in the constructor.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);
    private static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = DeferredRegister.create(Registries.PARTICLE_TYPE, MOD_ID);
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, MOD_ID);

    /**
     * Stacks to 1. Its custom data (mind_girl_dormant, mind_id) is what onRightClickItem reads to
     * decide whether it acts as a dormant core.
     */
    public static final DeferredItem<Item> HIVE_TOTEM =
            ITEMS.register("hive_totem", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> MIND_STORAGE_MODULE =
            ITEMS.register("mind_storage_module", () -> new Item(new Item.Properties()));
    /**
     * A 0.6 by 1.8 block hitbox in the CREATURE category; its attributes are supplied separately
     * by registerAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HumanoidMindEntity>> MIND_GIRL =
            ENTITY_TYPES.register("mind_girl", () -> EntityType.Builder
                    .<HumanoidMindEntity>of(HumanoidMindEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F).build(MOD_ID + ":mind_girl"));
    /**
     * The true flag is vanilla's override-limiter flag for simple particles.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MAGIC_CIRCLE =
            PARTICLE_TYPES.register("magic_circle", () -> new SimpleParticleType(true));
    /** 打开数据：实体 id，然后是身体 UUID（对应 MindGirlMenu 的客户端构造器）。 */
    public static final DeferredHolder<MenuType<?>, MenuType<MindGirlMenu>> MIND_GIRL_MENU =
            MENUS.register("mind_girl_menu", () -> IMenuTypeExtension.create(
                    (containerId, inventory, buf) -> new MindGirlMenu(containerId, inventory, buf.readVarInt(), buf.readUUID())));

    /**
     * Last HUD payload sent to each player UUID, compared in sendHudState to skip unchanged sends.
     * Entries are dropped at logout, so a returning player always gets a full send.
     */
    private static final Map<UUID, SyncHudStatePayload> LAST_HUD = new ConcurrentHashMap<>();

    public Sporeai(IEventBus modEventBus, ModContainer modContainer) {
        ITEMS.register(modEventBus);
        ENTITY_TYPES.register(modEventBus);
        PARTICLE_TYPES.register(modEventBus);
        MENUS.register(modEventBus);
        SporeAICreativeTabs.register(modEventBus);
        WarTheaterRegistration.register(modEventBus);
        modEventBus.addListener(EntityAttributeCreationEvent.class, Sporeai::registerAttributes);
        modEventBus.addListener(RegisterPayloadHandlersEvent.class, Sporeai::registerPayloads);
        // COMMON config spec; values such as HiveConfig.ENABLE_SUMMON are read from it at runtime.
        modContainer.registerConfig(ModConfig.Type.COMMON, HiveConfig.SPEC);
        // Only passes whether the mod with id create is loaded; CreateCompatLoader decides what
        // follows.
        CreateCompatLoader.load(ModList.get().isLoaded("create"));

        // Game-bus listeners, as opposed to the mod-bus registration listeners above: dormant core
        // use, the HUD tick, and cache cleanup at logout.
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickItem.class, Sporeai::onRightClickItem);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, Sporeai::onServerTick);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> LAST_HUD.remove(event.getEntity().getUUID()));
    }

    private static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(MIND_GIRL.get(), HumanoidMindEntity.createAttributes().build());
    }

    // --- 网络载荷 ---

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload in this method and in the helper registrations below shares this
        // registrar, and therefore its version string "1".
        PayloadRegistrar registrar = event.registrar("1");
        // Each serverbound handler is wrapped in onServer, so the lambdas below already run on the
        // server thread and receive a ServerPlayer.
        registrar.playToServer(RequestMindListPayload.TYPE, RequestMindListPayload.CODEC,
                (payload, context) -> onServer(context, Sporeai::sendMindList));
        registrar.playToServer(ConnectMindPayload.TYPE, ConnectMindPayload.CODEC,
                (payload, context) -> onServer(context, player -> connectMind(player, payload.mindUuid())));
        registrar.playToServer(RecallMindGirlPayload.TYPE, RecallMindGirlPayload.CODEC,
                (payload, context) -> onServer(context, player -> recallMindGirl(player, payload.mindUuid())));
        registrar.playToServer(StartMindTrackingPayload.TYPE, StartMindTrackingPayload.CODEC,
                (payload, context) -> onServer(context, player -> startTracking(player, payload.mindUuid())));
        registrar.playToServer(RenameMindPayload.TYPE, RenameMindPayload.CODEC,
                (payload, context) -> onServer(context, player -> renameMind(player, payload.mindUuid(), payload.name())));
        registrar.playToServer(DeleteMindPayload.TYPE, DeleteMindPayload.CODEC,
                (payload, context) -> onServer(context, player -> deleteMind(player, payload.mindUuid(), payload.confirmed())));
        registrar.playToServer(ToggleGlowPayload.TYPE, ToggleGlowPayload.CODEC,
                (payload, context) -> onServer(context, player -> toggleGlow(player, payload.showUI(), payload.mindUuid())));
        registrar.playToServer(UseMountSkillPayload.TYPE, UseMountSkillPayload.CODEC,
                (payload, context) -> onServer(context, player -> SporeRideManager.useMountedSkill(player, payload.vehicleId())));
        registrar.playToServer(ChangeCombatModePayload.TYPE, ChangeCombatModePayload.CODEC,
                (payload, context) -> onServer(context, player -> changeCombatMode(player, payload.entityId(), payload.combatMode())));

        // Clientbound handlers enqueue their work onto the client thread before touching
        // client-side state.
        registrar.playToClient(SyncMountPayload.TYPE, SyncMountPayload.CODEC, (payload, context) -> context.enqueueWork(() ->
                SporeRideManager.handleClientMountSync(payload.vehicleId(), payload.riderId(), payload.mounted())));
        registrar.playToClient(SyncMindListPayload.TYPE, SyncMindListPayload.CODEC, (payload, context) -> context.enqueueWork(() ->
                SporeaiClient.ClientData.applyMindList(payload.entries(), payload.activeUuid(),
                        payload.privatePlayerPoints(), payload.serverGameTime())));
        registrar.playToClient(SyncHudStatePayload.TYPE, SyncHudStatePayload.CODEC,
                (payload, context) -> context.enqueueWork(payload::apply));
        registrar.playToClient(HiveTotemAnimationPayload.TYPE, HiveTotemAnimationPayload.CODEC,
                (payload, context) -> context.enqueueWork(SporeaiClient::playHiveTotemAnimation));

        // The AI profile and personality payloads are split into helpers but still use the same
        // registrar.
        registerMindAIProfilePayloads(registrar);
        registerMindPersonalityPayloads(registrar);

        SiegerAnimationPayloads.register(registrar);
        MindBehaviorPayloads.register(registrar);
        MindCrankBehaviorPayloads.register(registrar);
        MindDriveBindingPayloads.register(registrar);
        MindHumanizationPayloads.register(registrar);
        TokenUsagePayloads.register(registrar);
        WarOverviewPayloads.register(registrar);
        MindGirlInventoryPayloads.register(registrar);
    }

    private static void registerMindAIProfilePayloads(PayloadRegistrar registrar) {
        // parseMind may yield null for a malformed id; that null is passed on to the selection
        // service as-is.
        registrar.playToServer(MindAIProfilePayloads.RequestMindAIProfilePayload.TYPE,
                MindAIProfilePayloads.RequestMindAIProfilePayload.STREAM_CODEC, (payload, context) -> onServer(context,
                        player -> sendMindAIProfile(player, MindAIProfileSelectionService.snapshot(player, parseMind(payload.mindUuid())))));
        // A setter carries expectedRevision, and its reply is always two packets: a result with
        // the reason enum name, then a sync payload. That way the client is resynced even when the
        // mutation is refused.
        registrar.playToServer(MindAIProfilePayloads.SetMindAIProfilePayload.TYPE,
                MindAIProfilePayloads.SetMindAIProfilePayload.STREAM_CODEC, (payload, context) -> onServer(context, player -> {
                    UUID mindId = parseMind(payload.mindUuid());
                    MindAIProfileMutationResult result = MindAIProfileSelectionService.mutateSelection(player, mindId,
                            payload.providerProfileId(), payload.requestProfileId(), payload.expectedRevision());
                    PacketDistributor.sendToPlayer(player, new MindAIProfilePayloads.MindAIProfileResultPayload(
                            payload.mindUuid(), result.success(), result.reason().name()));
                    // Prefers the snapshot the mutation returned; otherwise reads a fresh one for
                    // the same mind.
                    sendMindAIProfile(player, result.snapshot() != null ? result.snapshot()
                            : MindAIProfileSelectionService.snapshot(player, mindId));
                }));
        registrar.playToClient(MindAIProfilePayloads.SyncMindAIProfilePayload.TYPE,
                MindAIProfilePayloads.SyncMindAIProfilePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> SporeaiClient.ClientData.applyMindAIProfile(payload)));
        registrar.playToClient(MindAIProfilePayloads.MindAIProfileResultPayload.TYPE,
                MindAIProfilePayloads.MindAIProfileResultPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> SporeaiClient.ClientData.applyMindAIProfileResult(payload)));
    }

    private static void registerMindPersonalityPayloads(PayloadRegistrar registrar) {
        registrar.playToServer(MindPersonalityPayloads.RequestMindPersonalityPayload.TYPE,
                MindPersonalityPayloads.RequestMindPersonalityPayload.STREAM_CODEC, (payload, context) -> onServer(context,
                        player -> sendMindPersonality(player, MindPersonalityService.snapshot(player, parseMind(payload.mindUuid())))));
        registrar.playToServer(MindPersonalityPayloads.SetMindPersonalityPayload.TYPE,
                MindPersonalityPayloads.SetMindPersonalityPayload.STREAM_CODEC, (p, context) -> onServer(context, player -> {
                    UUID mindId = parseMind(p.mindUuid());
                    // The profile is built from seven trait values in a fixed constructor order,
                    // and the reply colour text is converted by MindReplyColorRules.parseOverride
                    // before mutate sees it.
                    answerPersonality(player, p.mindUuid(), mindId, MindPersonalityService.mutate(player, mindId,
                            new MindPersonalityProfile(p.yandere(), p.tsundere(), p.aloof(), p.gentle(),
                                    p.sharpTongue(), p.dominant(), p.fungalTone()),
                            p.styleTraits(), p.advancedScript(), MindReplyColorRules.parseOverride(p.replyColor()),
                            p.expectedRevision()));
                }));
        registrar.playToServer(MindPersonalityPayloads.ResetMindPersonalityPayload.TYPE,
                MindPersonalityPayloads.ResetMindPersonalityPayload.STREAM_CODEC, (p, context) -> onServer(context, player -> {
                    UUID mindId = parseMind(p.mindUuid());
                    // Reset, legacy import and legacy dismiss all pass expectedRevision and share
                    // answerPersonality's reply pattern.
                    answerPersonality(player, p.mindUuid(), mindId, MindPersonalityService.reset(player, mindId, p.expectedRevision()));
                }));
        registrar.playToServer(MindPersonalityPayloads.ImportLegacyPersonalityPayload.TYPE,
                MindPersonalityPayloads.ImportLegacyPersonalityPayload.STREAM_CODEC, (p, context) -> onServer(context, player -> {
                    UUID mindId = parseMind(p.mindUuid());
                    answerPersonality(player, p.mindUuid(), mindId,
                            MindPersonalityService.importLegacy(player, mindId, p.expectedRevision()));
                }));
        registrar.playToServer(MindPersonalityPayloads.DismissLegacyPersonalityPayload.TYPE,
                MindPersonalityPayloads.DismissLegacyPersonalityPayload.STREAM_CODEC, (p, context) -> onServer(context, player -> {
                    UUID mindId = parseMind(p.mindUuid());
                    answerPersonality(player, p.mindUuid(), mindId,
                            MindPersonalityService.dismissLegacy(player, mindId, p.expectedRevision()));
                }));
        registrar.playToClient(MindPersonalityPayloads.SyncMindPersonalityPayload.TYPE,
                MindPersonalityPayloads.SyncMindPersonalityPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> SporeaiClient.ClientData.applyMindPersonality(payload)));
        registrar.playToClient(MindPersonalityPayloads.MindPersonalityResultPayload.TYPE,
                MindPersonalityPayloads.MindPersonalityResultPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> SporeaiClient.ClientData.applyMindPersonalityResult(payload)));
    }

    /**
     * The player check drops payloads whose context has no server player, so handlers never see
     * null.
     */
    private static void onServer(IPayloadContext context, Consumer<ServerPlayer> work) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) work.accept(player);
        });
    }

    /**
     * fromSnapshot may return null, in which case nothing is sent.
     */
    private static void sendMindAIProfile(ServerPlayer player, MindAIProfileSnapshot snapshot) {
        MindAIProfilePayloads.SyncMindAIProfilePayload sync = MindAIProfilePayloads.fromSnapshot(snapshot);
        if (sync != null) PacketDistributor.sendToPlayer(player, sync);
    }

    private static void sendMindPersonality(ServerPlayer player, MindPersonalitySnapshot snapshot) {
        MindPersonalityPayloads.SyncMindPersonalityPayload sync = MindPersonalityPayloads.fromSnapshot(snapshot);
        if (sync != null) PacketDistributor.sendToPlayer(player, sync);
    }

    /**
     * Mirrors the AI profile setter: a result payload first, then a snapshot sync, falling back to
     * a freshly read snapshot.
     */
    private static void answerPersonality(ServerPlayer player, String mindUuid, UUID mindId,
                                          MindPersonalityMutationResult result) {
        PacketDistributor.sendToPlayer(player, new MindPersonalityPayloads.MindPersonalityResultPayload(
                mindUuid, result.success(), result.reason().name()));
        sendMindPersonality(player, result.snapshot() != null ? result.snapshot()
                : MindPersonalityService.snapshot(player, mindId));
    }

    // --- 心智监视器的服务端处理 ---

    private static void connectMind(ServerPlayer player, String mindUuid) {
        UUID mindId = parseMind(mindUuid);
        // A malformed id gives null and fails the same way as a refused bind. After either
        // outcome, the list and HUD are both refreshed.
        if (mindId != null && MindIdentityManager.bind(player, mindId)) {
            player.sendSystemMessage(Component.literal("§a[系统] 已连接到 " + MindIdentityManager.getDisplayName(player.server, mindId)
                    + "（#" + MindIdentityManager.shortId(mindId) + "）。后续对话和愿望都由它处理。"));
        } else {
            player.sendSystemMessage(Component.literal("§c[系统] 无法连接该心智：实体未加载、已消逝或已永久死亡。"));
        }
        sendMindList(player);
        // Uses a freshly scanned loaded-mind map; the HUD packet goes out only if it differs from
        // LAST_HUD.
        sendHudState(player, loadedMinds(player.server), MindIdentityManager.shouldShowIdentityDetails(player.server));
    }

    private static void recallMindGirl(ServerPlayer player, String mindUuid) {
        MindGirlRecallResult result = MindGirlRecallService.recallAuthorized(player, parseMind(mindUuid));
        // The switch expression covers every MindGirlRecallResult constant, so adding a new
        // constant will not compile until a message is added here.
        player.sendSystemMessage(Component.literal(switch (result) {
            case SUCCESS -> "§a[系统] 心智娘已回到你身边。";
            case NOT_AUTHORIZED -> "§c[系统] 只有受她青睐的玩家才能召回她。";
            case NOT_AVAILABLE -> "§c[系统] 她现在无法被召回：身体未加载、休眠或正在恢复。";
            case NO_SAFE_POSITION -> "§c[系统] 你身边没有可供她落脚的安全位置。";
        }));
        sendMindList(player);
    }

    private static void startTracking(ServerPlayer player, String mindUuid) {
        UUID mindId = parseMind(mindUuid);
        // The location is recorded only for a found, living body; in every case the list is resent
        // so the client sees the result.
        Entity body = mindId == null ? null : MindIdentityManager.findMindEntity(player.server, mindId);
        if (body != null && body.isAlive()) HiveWorldData.get(player.server.overworld()).rememberMindLocation(mindId, body);
        sendMindList(player);
    }

    private static void renameMind(ServerPlayer player, String mindUuid, String rawName) {
        UUID mindId = parseMind(mindUuid);
        HiveWorldData hive = HiveWorldData.get(player.server.overworld());
        String name = MindUiRules.normalizeMindName(rawName);
        // Malformed or unknown ids return silently, without the list resend the other outcomes
        // get.
        if (mindId == null || !hive.getKnownMindIds().contains(mindId)) return;
        // normalizeMindName returns an empty string for names it rejects, which triggers the
        // length and control-character message.
        if (name.isEmpty()) {
            player.sendSystemMessage(Component.literal("§c[系统] 心智名称长度必须为 1–32 个字符，且不能包含控制字符。"));
        } else if (MindUiRules.canRename(MultiMindWorldData.get(player.server.overworld()).isArchived(mindId),
                player.hasPermissions(2), isFavored(player, mindId))) {
            hive.setMindName(mindId, name);
            player.sendSystemMessage(Component.literal("§a[系统] 心智已命名为“" + name + "”。"));
        } else {
            player.sendSystemMessage(Component.literal("§c[系统] 只有操作员或受她青睐的玩家可以修改这个心智的名字。"));
        }
        sendMindList(player);
    }

    private static void deleteMind(ServerPlayer player, String mindUuid, boolean confirmed) {
        UUID mindId = parseMind(mindUuid);
        if (mindId == null) return;
        // The name is read before purging so the success message can still show it.
        String name = HiveWorldData.get(player.server.overworld()).getMindName(mindId);
        boolean archived = MultiMindWorldData.get(player.server.overworld()).isArchived(mindId);
        // The purge runs only when canDelete allows it, because of the short-circuit. A refused
        // check and a failed purge produce the same message.
        if (MindUiRules.canDelete(archived, confirmed, player.hasPermissions(2), isFavored(player, mindId))
                && MindDataPurgeService.purgeArchivedMind(player.serverLevel(), mindId)) {
            player.sendSystemMessage(Component.literal("§a[系统] 已删除心智档案“" + name + "”。"));
        } else {
            player.sendSystemMessage(Component.literal("§c[系统] 只能删除已消逝且经过确认的心智档案。"));
        }
        sendMindList(player);
    }

    /** U 键：高亮当前连接心智的身体。 */
    private static void toggleGlow(ServerPlayer player, boolean showUI, String mindUuid) {
        UUID mindId = parseMind(mindUuid);
        UUID active = activeMind(player);
        // Glow is changed only on the player's currently active mind. Hiding clears the tag
        // without a HUD push; showing also pushes the HUD.
        if (mindId != null && mindId.equals(active)) {
            Entity body = MindIdentityManager.findMindEntity(player.server, mindId);
            if (body != null) body.setGlowingTag(showUI);
        }
        if (showUI) sendHudState(player, loadedMinds(player.server), MindIdentityManager.shouldShowIdentityDetails(player.server));
    }

    private static void changeCombatMode(ServerPlayer player, int entityId, int combatMode) {
        // Only combat modes 0 to 3 are accepted. The entity is looked up by network id in the
        // player's current level only.
        if (combatMode < 0 || combatMode > 3) return;
        if (!(player.level().getEntity(entityId) instanceof HumanoidMindEntity mind) || !mind.isAlive()) return;
        UUID mindId = MindIdentityManager.peekMindId(mind);
        // A body without a mind id, or a player without world-action authority, leaves the mode
        // unchanged.
        if (mindId != null && MindActionAuthority.canExecuteWorldActions(player, mindId)) mind.setCombatMode(combatMode);
    }

    private static void sendMindList(ServerPlayer player) {
        MinecraftServer server = player.server;
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        // Loaded bodies are scanned once and shared across all entries instead of being searched
        // per mind.
        Map<UUID, Entity> loaded = loadedMinds(server);
        boolean detailed = MindIdentityManager.shouldShowIdentityDetails(server);
        UUID active = activeMind(player);
        List<MindListEntry> entries = new ArrayList<>();
        for (UUID mindId : hive.getKnownMindIds()) {
            entries.add(mindListEntry(player, mindId, active, loaded.get(mindId), detailed));
        }
        // Sorts by name ignoring case, then by UUID string, so minds named "Alice" and "alice"
        // still get a stable order.
        entries.sort(Comparator.comparing(MindListEntry::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(MindListEntry::mindUuid));
        // An empty string stands for "no active mind" because the wire format writes a non-null
        // string.
        PacketDistributor.sendToPlayer(player, new SyncMindListPayload(entries, active == null ? "" : active.toString(),
                hive.getPlayerPoints(player.getUUID()), server.overworld().getGameTime()));
    }

    private static MindListEntry mindListEntry(ServerPlayer player, UUID mindId, UUID active, Entity body, boolean detailed) {
        MinecraftServer server = player.server;
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());
        boolean archived = multi.isArchived(mindId);
        boolean dead = hive.isPermanentlyDead(mindId);
        boolean dormant = hive.isMindGirlDormant(mindId);
        boolean recovery = hive.isNativeRecoveryActive(mindId);
        boolean tumor = hive.isNativeTumorRecovery(mindId);
        long respawnAt = hive.getRespawnAt(mindId);
        boolean available = body != null;
        boolean human = body instanceof HumanoidMindEntity;
        boolean favored = isFavored(player, mindId);

        String relation;
        // NO_ACTIVE when the player has no active mind, SELF for the active one itself, otherwise
        // the stored relation from the active mind to this one, defaulting to NEUTRAL.
        if (active == null) relation = "NO_ACTIVE";
        else if (active.equals(mindId)) relation = "SELF";
        else {
            MindRelationRecord record = multi.getRelation(active, mindId);
            relation = record == null ? MindRelationState.NEUTRAL.name() : record.state().name();
        }

        // Priority: a core respawn (respawnAt >= 0) wins, then tumor recovery, then world rebirth
        // for dead or archived minds. Otherwise the kind stays NONE with -1. A negative tumor
        // estimate is reported as TUMOR_UNKNOWN.
        String countdownKind = "NONE";
        long countdown = -1L;
        if (respawnAt >= 0L) {
            countdownKind = "CORE_RESPAWN";
            countdown = respawnAt;
        } else if (tumor) {
            countdown = MindTumorGrowthSnapshot.remainingTicks(server, mindId);
            countdownKind = countdown >= 0L ? "TUMOR_GROWTH" : "TUMOR_UNKNOWN";
        } else if (dead || archived) {
            Long rebirthAt = multi.getWorldRebirthAt(mindId);
            if (rebirthAt != null) {
                countdownKind = "WORLD_REBIRTH";
                countdown = rebirthAt;
            }
        }

        HiveWorldData.MindLocation last = hive.getLastKnownMindLocation(mindId);
        // A live body wins over the last remembered location. With neither, the kind is NONE, the
        // dimension is empty and the coordinates are 0.
        String locationKind = available ? "LIVE" : last != null ? "LAST_KNOWN" : "NONE";
        String dimension = available ? body.level().dimension().location().toString() : last != null ? last.dimension() : "";
        int x = available ? body.blockPosition().getX() : last != null ? last.x() : 0;
        int y = available ? body.blockPosition().getY() : last != null ? last.y() : 0;
        int z = available ? body.blockPosition().getZ() : last != null ? last.z() : 0;

        // recallable needs a humanoid body in none of the archived, dead, dormant, recovery or
        // tumor states, plus either favour or permission-management rights.
        return new MindListEntry(
                mindId.toString(), hive.getMindName(mindId), detailed ? MindIdentityManager.shortId(mindId) : "",
                MindUiRules.lifecycleStatus(archived, dead, dormant, recovery, tumor, respawnAt, available, human),
                relation, mindId.equals(active),
                MindUiRules.canConnect(available, archived, dead),
                human && !archived && !dead && !dormant && !recovery && !tumor
                        && (favored || MindAIProfilePermissionService.canManagePermissions(player)),
                MindUiRules.canRename(archived, player.hasPermissions(2), favored),
                archived, dead, HivemindAIController.getAffection(player, mindId),
                hive.getRemainingLives(mindId), hive.getMaxLives(mindId), hive.getMindInfectionPoints(mindId),
                positionText(hive, mindId, body), countdownKind, countdown, locationKind, dimension, x, y, z);
    }

    // --- HUD 状态 ---

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs every 20th server tick and skips the scan entirely when nobody is online.
        if (server == null || server.getTickCount() % 20 != 0) return;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) return;
        // One entity scan is shared by all players for this tick.
        Map<UUID, Entity> loaded = loadedMinds(server);
        boolean detailed = MindIdentityManager.shouldShowIdentityDetails(server);
        for (ServerPlayer player : players) sendHudState(player, loaded, detailed);
    }

    private static void sendHudState(ServerPlayer player, Map<UUID, Entity> loaded, boolean detailed) {
        SyncHudStatePayload state = hudState(player, loaded, detailed);
        // Map.put returns the previous payload. Comparing against null is false, so a player's
        // first state is always sent, and a later one only when some record component changed.
        if (!state.equals(LAST_HUD.put(player.getUUID(), state))) PacketDistributor.sendToPlayer(player, state);
    }

    private static SyncHudStatePayload hudState(ServerPlayer player, Map<UUID, Entity> loaded, boolean detailed) {
        HiveWorldData hive = HiveWorldData.get(player.server.overworld());
        int playerPoints = hive.getPlayerPoints(player.getUUID());
        int mindCount = hive.getKnownMindIds().size();
        UUID mindId = activeMind(player);
        if (mindId == null) {
            // With no active mind, a placeholder payload carries only the points and mind count.
            return new SyncHudStatePayload(0.0D, 0, playerPoints, mindCount, "无可用心智", "", "", detailed, false, "未连接");
        }
        Entity body = loaded.get(mindId);
        // If the body is loaded, its class decides human form; otherwise the stored metamorphosis
        // state is compared with STATE_HUMAN.
        boolean human = body != null ? body instanceof HumanoidMindEntity : hive.getMetaState(mindId) == MetamorphosisManager.STATE_HUMAN;
        return new SyncHudStatePayload(HivemindAIController.getAffection(player, mindId), hive.getMindInfectionPoints(mindId),
                playerPoints, mindCount, hive.getMindName(mindId), MindIdentityManager.shortId(mindId), mindId.toString(),
                detailed, human, positionText(hive, mindId, body));
    }

    /** 玩家已连接且仍然存续的心智；不会像 resolveActiveMind 那样自动连接最近的心智。 */
    private static UUID activeMind(ServerPlayer player) {
        HiveWorldData hive = HiveWorldData.get(player.server.overworld());
        UUID mindId = hive.getActiveMind(player.getUUID());
        if (mindId == null || hive.isPermanentlyDead(mindId)
                || MultiMindWorldData.get(player.server.overworld()).isArchived(mindId)) return null;
        return mindId;
    }

    /**
     * Scans every entity in every loaded level. putIfAbsent keeps the first living body found when
     * two share a mind id.
     */
    private static Map<UUID, Entity> loadedMinds(MinecraftServer server) {
        Map<UUID, Entity> loaded = new HashMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (MindIdentityManager.isMindEntity(entity) && entity.isAlive()) {
                    loaded.putIfAbsent(MindIdentityManager.ensureMindId(entity), entity);
                }
            }
        }
        return loaded;
    }

    /**
     * A loaded body is formatted with the dimension path only, without its namespace, e.g.
     * "[overworld] X:10 Y:64 Z:-3". Otherwise the stored last-known text is used, or a placeholder
     * if none exists.
     */
    private static String positionText(HiveWorldData hive, UUID mindId, Entity body) {
        if (body == null) {
            String last = hive.getLastKnownMindPosition(mindId);
            return last == null ? "未找到 (可能已战死或休眠)" : last;
        }
        String dimension = body.level().dimension().location().getPath();
        return String.format("[%s] X:%d Y:%d Z:%d", dimension,
                body.blockPosition().getX(), body.blockPosition().getY(), body.blockPosition().getZ());
    }

    /**
     * Compares UUIDs, so it is false when no favored player is returned or the favored player is
     * someone else.
     */
    private static boolean isFavored(ServerPlayer player, UUID mindId) {
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(player.serverLevel(), mindId);
        return favored != null && favored.getUUID().equals(player.getUUID());
    }

    /**
     * Null, blank and malformed strings all map to null; surrounding whitespace is trimmed before
     * parsing.
     */
    private static UUID parseMind(String mindUuid) {
        if (mindUuid == null || mindUuid.isBlank()) return null;
        try {
            return UUID.fromString(mindUuid.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    // --- 休眠的心智核心 ---

    private static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        ItemStack stack = event.getItemStack();
        // Any other item, or a totem without the dormant flag, leaves the event untouched.
        if (stack.isEmpty() || !stack.is(HIVE_TOTEM.get())) return;
        // copyTag gives a copy, so reading the flags never changes the stack's data.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.getBoolean("mind_girl_dormant")) return;
        // Canceled on both logical sides so the item's normal use does not run; the revival itself
        // happens only on the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID mindId = parseMind(tag.getString("mind_id"));
            if (mindId != null) reviveDormantMind(player, mindId, stack);
        }
    }

    /** 受青睐的玩家用休眠核心在身边唤醒心智娘：扣除养分、清除休眠标记并消耗核心。 */
    private static void reviveDormantMind(ServerPlayer player, UUID mindId, ItemStack core) {
        MinecraftServer server = player.server;
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        String name = hive.getMindName(mindId);
        if (MultiMindWorldData.get(server.overworld()).isArchived(mindId) || hive.isPermanentlyDead(mindId)) {
            player.sendSystemMessage(Component.literal("§8[系统] 核心已经冰冷，" + name + " 已经彻底消逝了。"));
            return;
        }
        if (!hive.isMindGirlDormant(mindId)) {
            player.sendSystemMessage(Component.literal("§e[系统] " + name + " 并未处于休眠状态，核心没有回应。"));
            return;
        }
        if (!isFavored(player, mindId)) {
            player.sendSystemMessage(Component.literal("§c[系统] 核心在你手中毫无反应——只有她最青睐的人才能唤醒她。"));
            return;
        }
        if (MindIdentityManager.findMindEntity(server, mindId) instanceof HumanoidMindEntity living && living.isAlive()) {
            player.sendSystemMessage(Component.literal("§e[系统] " + name + " 的身体仍在世界中，无需唤醒。"));
            return;
        }
        ServerLevel level = player.serverLevel();
        HumanoidMindEntity body = MIND_GIRL.get().create(level);
        if (body == null) return;
        if (!DormantMindTotemRevivalService.tryDeductPoints(player, mindId, DORMANT_REVIVAL_COST, true)) {
            player.sendSystemMessage(Component.literal("§c[系统] 养分不足，唤醒 " + name + " 需要 " + DORMANT_REVIVAL_COST + " 点养分。"));
            return;
        }
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        // Places the body 1.5 blocks ahead along the horizontal look direction. When looking
        // almost straight up or down that direction has near-zero length, so the body spawns at
        // the player's position.
        Vec3 offset = horizontal.lengthSqr() < 1.0E-4D ? Vec3.ZERO : horizontal.normalize().scale(1.5D);
        MindIdentityManager.setMindId(body, mindId);
        // The yaw is turned 180 degrees so the revived body faces the player.
        body.moveTo(player.getX() + offset.x, player.getY(), player.getZ() + offset.z, player.getYRot() + 180.0F, 0.0F);
        body.syncBodyStage();
        if (!level.addFreshEntity(body)) return;

        // Reached only after the body is in the world: clears dormancy, records the location,
        // consumes one core, then plays the sound and client animation.
        hive.setMindGirlDormant(mindId, false);
        hive.rememberMindLocation(mindId, body);
        core.shrink(1);
        level.playSound(null, body.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
        PacketDistributor.sendToPlayer(player, new HiveTotemAnimationPayload());
        player.sendSystemMessage(Component.literal("§d[系统] 心智核心在你掌心碎裂……" + name + " 睁开了眼睛。"));
    }

    /**
     * Returns "" for null and cuts longer text to max characters, e.g. clip("abcdef", 4) gives
     * "abcd".
     */
    private static String clip(String value, int max) {
        return value == null ? "" : value.length() > max ? value.substring(0, max) : value;
    }

    /**
     * Payload ids all live under the mod's namespace with the given path.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(MOD_ID, path));
    }

    // --- 载荷记录 ---

    /** 心智监视器中的一行。 */
    public record MindListEntry(String mindUuid, String name, String shortId, String status, String relationToActive,
                                boolean active, boolean connectable, boolean recallable, boolean renameable,
                                boolean archived, boolean permanentlyDead, double affection, int remainingLives,
                                int maxLives, int mindNutrients, String position, String countdownKind,
                                long countdownTargetTick, String locationKind, String locationDimension,
                                int locationX, int locationY, int locationZ) {
        /**
         * Clips each string to the same limit its writeUtf call uses, because writeUtf throws for
         * strings longer than the limit.
         */
        public MindListEntry {
            mindUuid = clip(mindUuid, 36); name = clip(name, 64); shortId = clip(shortId, 16);
            status = clip(status, 32); relationToActive = clip(relationToActive, 32); position = clip(position, 256);
            countdownKind = clip(countdownKind, 32); locationKind = clip(locationKind, 32);
            locationDimension = clip(locationDimension, 256);
        }

        /**
         * Field reads must stay in exactly the order and with the limits that write uses.
         */
        private MindListEntry(FriendlyByteBuf buf) {
            this(buf.readUtf(36), buf.readUtf(64), buf.readUtf(16), buf.readUtf(32), buf.readUtf(32),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                    buf.readBoolean(), buf.readDouble(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readUtf(256), buf.readUtf(32), buf.readVarLong(), buf.readUtf(32), buf.readUtf(256),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36); buf.writeUtf(name, 64); buf.writeUtf(shortId, 16); buf.writeUtf(status, 32);
            buf.writeUtf(relationToActive, 32);
            buf.writeBoolean(active); buf.writeBoolean(connectable); buf.writeBoolean(recallable);
            buf.writeBoolean(renameable); buf.writeBoolean(archived); buf.writeBoolean(permanentlyDead);
            buf.writeDouble(affection); buf.writeVarInt(remainingLives); buf.writeVarInt(maxLives);
            buf.writeVarInt(mindNutrients); buf.writeUtf(position, 256); buf.writeUtf(countdownKind, 32);
            buf.writeVarLong(countdownTargetTick); buf.writeUtf(locationKind, 32); buf.writeUtf(locationDimension, 256);
            buf.writeVarInt(locationX); buf.writeVarInt(locationY); buf.writeVarInt(locationZ);
        }
    }

    public record RequestMindListPayload() implements CustomPacketPayload {
        public static final Type<RequestMindListPayload> TYPE = Sporeai.type("request_mind_list");
        public static final StreamCodec<FriendlyByteBuf, RequestMindListPayload> CODEC =
                CustomPacketPayload.codec((value, buf) -> {}, buf -> new RequestMindListPayload());
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ConnectMindPayload(String mindUuid) implements CustomPacketPayload {
        public static final Type<ConnectMindPayload> TYPE = Sporeai.type("connect_mind");
        /**
         * 36 characters is the length of a canonical UUID string.
         */
        public static final StreamCodec<FriendlyByteBuf, ConnectMindPayload> CODEC = CustomPacketPayload.codec(
                (value, buf) -> buf.writeUtf(value.mindUuid(), 36), buf -> new ConnectMindPayload(buf.readUtf(36)));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record RecallMindGirlPayload(String mindUuid) implements CustomPacketPayload {
        public static final Type<RecallMindGirlPayload> TYPE = Sporeai.type("recall_mind_girl");
        public static final StreamCodec<FriendlyByteBuf, RecallMindGirlPayload> CODEC = CustomPacketPayload.codec(
                (value, buf) -> buf.writeUtf(value.mindUuid(), 36), buf -> new RecallMindGirlPayload(buf.readUtf(36)));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record StartMindTrackingPayload(String mindUuid) implements CustomPacketPayload {
        public static final Type<StartMindTrackingPayload> TYPE = Sporeai.type("start_mind_tracking");
        public static final StreamCodec<FriendlyByteBuf, StartMindTrackingPayload> CODEC = CustomPacketPayload.codec(
                (value, buf) -> buf.writeUtf(value.mindUuid(), 36), buf -> new StartMindTrackingPayload(buf.readUtf(36)));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record RenameMindPayload(String mindUuid, String name) implements CustomPacketPayload {
        public static final Type<RenameMindPayload> TYPE = Sporeai.type("rename_mind");
        /**
         * The name travels capped at 64 characters; renameMind applies its own stricter
         * normalization on arrival.
         */
        public static final StreamCodec<FriendlyByteBuf, RenameMindPayload> CODEC = CustomPacketPayload.codec(
                (value, buf) -> { buf.writeUtf(value.mindUuid(), 36); buf.writeUtf(value.name(), 64); },
                buf -> new RenameMindPayload(buf.readUtf(36), buf.readUtf(64)));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record DeleteMindPayload(String mindUuid, boolean confirmed) implements CustomPacketPayload {
        public static final Type<DeleteMindPayload> TYPE = Sporeai.type("delete_mind");
        public static final StreamCodec<FriendlyByteBuf, DeleteMindPayload> CODEC = CustomPacketPayload.codec(
                (value, buf) -> { buf.writeUtf(value.mindUuid(), 36); buf.writeBoolean(value.confirmed()); },
                buf -> new DeleteMindPayload(buf.readUtf(36), buf.readBoolean()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The boolean is written before the UUID string, and reads follow the same order.
     */
    public record ToggleGlowPayload(boolean showUI, String mindUuid) implements CustomPacketPayload {
        public static final Type<ToggleGlowPayload> TYPE = Sporeai.type("toggle_glow");
        public static final StreamCodec<FriendlyByteBuf, ToggleGlowPayload> CODEC = CustomPacketPayload.codec(
                (value, buf) -> { buf.writeBoolean(value.showUI()); buf.writeUtf(value.mindUuid(), 36); },
                buf -> new ToggleGlowPayload(buf.readBoolean(), buf.readUtf(36)));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record UseMountSkillPayload(int vehicleId) implements CustomPacketPayload {
        public static final Type<UseMountSkillPayload> TYPE = Sporeai.type("use_mount_skill");
        public static final StreamCodec<FriendlyByteBuf, UseMountSkillPayload> CODEC = CustomPacketPayload.codec(
                (value, buf) -> buf.writeVarInt(value.vehicleId()), buf -> new UseMountSkillPayload(buf.readVarInt()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ChangeCombatModePayload(int entityId, int combatMode) implements CustomPacketPayload {
        public static final Type<ChangeCombatModePayload> TYPE = Sporeai.type("change_combat_mode");
        public static final StreamCodec<FriendlyByteBuf, ChangeCombatModePayload> CODEC = CustomPacketPayload.codec(
                (value, buf) -> { buf.writeVarInt(value.entityId()); buf.writeVarInt(value.combatMode()); },
                buf -> new ChangeCombatModePayload(buf.readVarInt(), buf.readVarInt()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record SyncMountPayload(int vehicleId, int riderId, boolean mounted) implements CustomPacketPayload {
        public static final Type<SyncMountPayload> TYPE = Sporeai.type("sync_mount");
        public static final StreamCodec<FriendlyByteBuf, SyncMountPayload> CODEC = CustomPacketPayload.codec(
                (value, buf) -> { buf.writeVarInt(value.vehicleId()); buf.writeVarInt(value.riderId()); buf.writeBoolean(value.mounted()); },
                buf -> new SyncMountPayload(buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record SyncMindListPayload(List<MindListEntry> entries, String activeUuid, int privatePlayerPoints,
                                      long serverGameTime) implements CustomPacketPayload {
        public static final Type<SyncMindListPayload> TYPE = Sporeai.type("mind_list");
        public static final StreamCodec<FriendlyByteBuf, SyncMindListPayload> CODEC =
                CustomPacketPayload.codec(SyncMindListPayload::write, SyncMindListPayload::new);

        public SyncMindListPayload {
            // A null list becomes empty, and longer lists are cut to MAX_MIND_LIST. List.copyOf
            // yields an unmodifiable copy and rejects null elements.
            entries = entries == null ? List.of() : List.copyOf(entries.subList(0, Math.min(MAX_MIND_LIST, entries.size())));
            activeUuid = activeUuid == null ? "" : activeUuid;
        }

        private SyncMindListPayload(FriendlyByteBuf buf) {
            this(readEntries(buf), buf.readUtf(36), buf.readVarInt(), buf.readVarLong());
        }

        private static List<MindListEntry> readEntries(FriendlyByteBuf buf) {
            int count = buf.readVarInt();
            // The count is checked before allocating, so a negative or oversized count fails
            // immediately.
            if (count < 0 || count > MAX_MIND_LIST) throw new IllegalArgumentException("Mind list size out of range: " + count);
            List<MindListEntry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) entries.add(new MindListEntry(buf));
            return entries;
        }

        /**
         * The entry count goes first because readEntries needs it to know how many entries follow.
         */
        private void write(FriendlyByteBuf buf) {
            buf.writeVarInt(entries.size());
            entries.forEach(entry -> entry.write(buf));
            buf.writeUtf(activeUuid, 36);
            buf.writeVarInt(privatePlayerPoints);
            buf.writeVarLong(serverGameTime);
        }

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** HUD 覆盖层显示的当前连接心智状态。 */
    public record SyncHudStatePayload(double affection, int hivePoints, int playerPoints, int mindCount, String mindName,
                                      String mindId, String mindUuid, boolean detailedIdentity, boolean humanForm,
                                      String targetPos) implements CustomPacketPayload {
        public static final Type<SyncHudStatePayload> TYPE = Sporeai.type("mind_hud_state");
        public static final StreamCodec<FriendlyByteBuf, SyncHudStatePayload> CODEC =
                CustomPacketPayload.codec(SyncHudStatePayload::write, SyncHudStatePayload::new);

        /**
         * Clips to the same limits used by write, just as MindListEntry does.
         */
        public SyncHudStatePayload {
            mindName = clip(mindName, 64); mindId = clip(mindId, 16); mindUuid = clip(mindUuid, 36);
            targetPos = clip(targetPos, 256);
        }

        private SyncHudStatePayload(FriendlyByteBuf buf) {
            this(buf.readDouble(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readUtf(64), buf.readUtf(16),
                    buf.readUtf(36), buf.readBoolean(), buf.readBoolean(), buf.readUtf(256));
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeDouble(affection); buf.writeVarInt(hivePoints); buf.writeVarInt(playerPoints);
            buf.writeVarInt(mindCount); buf.writeUtf(mindName, 64); buf.writeUtf(mindId, 16);
            buf.writeUtf(mindUuid, 36); buf.writeBoolean(detailedIdentity); buf.writeBoolean(humanForm);
            buf.writeUtf(targetPos, 256);
        }

        /**
         * Runs on the client thread through enqueueWork and overwrites every HUD field at once.
         */
        private void apply() {
            SporeaiClient.ClientData.affection = affection;
            SporeaiClient.ClientData.hivePoints = hivePoints;
            SporeaiClient.ClientData.playerPoints = playerPoints;
            SporeaiClient.ClientData.mindCount = mindCount;
            SporeaiClient.ClientData.mindName = mindName;
            SporeaiClient.ClientData.mindId = mindId;
            SporeaiClient.ClientData.mindUuid = mindUuid;
            SporeaiClient.ClientData.detailedIdentity = detailedIdentity;
            SporeaiClient.ClientData.humanForm = humanForm;
            SporeaiClient.ClientData.targetPos = targetPos;
        }

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Carries no data; receiving it alone triggers the client's totem animation.
     */
    public record HiveTotemAnimationPayload() implements CustomPacketPayload {
        public static final Type<HiveTotemAnimationPayload> TYPE = Sporeai.type("hive_totem_animation");
        public static final StreamCodec<FriendlyByteBuf, HiveTotemAnimationPayload> CODEC =
                CustomPacketPayload.codec((value, buf) -> {}, buf -> new HiveTotemAnimationPayload());
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
