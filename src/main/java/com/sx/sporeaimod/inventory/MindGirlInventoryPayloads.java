/*
 * Defines three packets that keep a Mind Girl menu's page state in step between client and server.
 * A client sends a page or upgrade request, and on the main thread the server hands it to
 * MindGirlInventoryUpgradeService, which returns a Snapshot. Page results and failed upgrades go
 * back only to the requester, while a successful upgrade goes to every player viewing the same
 * body. On the client, each snapshot is cached by body UUID and applied to the open menu when that
 * menu shows the same entity.
 */
package com.sx.sporeaimod.inventory;

import com.sx.sporeaimod.MindGirlMenu;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Mind Girl inventory packets. Clients request a page change or an upgrade;
 * the server handles the request and answers with a snapshot.
 */
public final class MindGirlInventoryPayloads {

    /**
     * Written by applyClient and read by clientSnapshot; each newer snapshot for a body UUID
     * replaces the older one, and entries are never removed here.
     */
    private static final Map<UUID, Snapshot> CLIENT_SNAPSHOTS = new ConcurrentHashMap<>();

    private MindGirlInventoryPayloads() {
    }

    public static void register(PayloadRegistrar registrar) {
        // enqueueWork moves handling onto the main thread before the player or the menu is
        // touched.
        registrar.playToServer(PageRequest.TYPE, PageRequest.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                Snapshot snapshot = MindGirlInventoryUpgradeService.handlePage(player, request);
                PacketDistributor.sendToPlayer(player, snapshot);
            }
        }));
        registrar.playToServer(UpgradeRequest.TYPE, UpgradeRequest.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                Snapshot snapshot = MindGirlInventoryUpgradeService.handleUpgrade(player, request);
                if (snapshot.success()) {
                    broadcastUpgrade(player, snapshot);
                } else {
                    PacketDistributor.sendToPlayer(player, snapshot);
                }
            }
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (snapshot, context) ->
                context.enqueueWork(() -> applyClient(snapshot)));
    }

    private static void broadcastUpgrade(ServerPlayer requester, Snapshot snapshot) {
        for (ServerPlayer viewer : requester.server.getPlayerList().getPlayers()) {
            if (!(viewer.containerMenu instanceof MindGirlMenu menu)
                    || !menu.matches(menu.containerId, snapshot.entityId(), snapshot.bodyUuid())) {
                continue;
            }
            // Each viewer keeps their own current page; only the unlocked and maximum page counts
            // come from the upgrade.
            menu.setAuthoritativePage(menu.currentPage(), snapshot.unlockedPages(), snapshot.configuredMaximumPages());
            // Menu changes are pushed to the viewer before the page snapshot is sent.
            menu.broadcastChanges();
            PacketDistributor.sendToPlayer(viewer, new Snapshot(
                    snapshot.entityId(),
                    snapshot.bodyUuid(),
                    menu.currentPage(),
                    snapshot.unlockedPages(),
                    snapshot.configuredMaximumPages(),
                    viewer == requester,
                    viewer == requester ? snapshot.resultKey() : "refresh"
            ));
        }
    }

    private static void applyClient(Snapshot snapshot) {
        // The snapshot is cached even when no matching menu is open, so a screen opened later can
        // read it through clientSnapshot.
        CLIENT_SNAPSHOTS.put(snapshot.bodyUuid(), snapshot);
        // Both the entity id and the UUID must match, so a snapshot for a different body, or for
        // an id now used by another entity, leaves the open menu unchanged.
        if (Minecraft.getInstance().player != null
                && Minecraft.getInstance().player.containerMenu instanceof MindGirlMenu menu
                && menu.getEntity() != null
                && menu.getEntity().getId() == snapshot.entityId()
                && menu.getEntity().getUUID().equals(snapshot.bodyUuid())) {
            menu.setAuthoritativePage(snapshot.currentPage(), snapshot.unlockedPages(), snapshot.configuredMaximumPages());
        }
    }

    public static Snapshot clientSnapshot(UUID bodyUuid) {
        // Returns null when no snapshot has arrived for that UUID.
        return CLIENT_SNAPSHOTS.get(bodyUuid);
    }

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", path));
    }

    public record PageRequest(int containerId, int entityId, UUID bodyUuid, int requestedPage)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PageRequest> TYPE =
                MindGirlInventoryPayloads.type("mind_girl_inventory_page");
        public static final StreamCodec<FriendlyByteBuf, PageRequest> CODEC =
                CustomPacketPayload.codec((payload, buf) -> payload.write(buf), PageRequest::new);

        public PageRequest {
            Objects.requireNonNull(bodyUuid);
            // Clamped to the range 0 to MAX_PAGES minus 1, so an out-of-range page becomes the
            // nearest valid page.
            requestedPage = Math.max(0, Math.min(MindGirlInventoryCapacity.MAX_PAGES - 1, requestedPage));
        }

        private PageRequest(FriendlyByteBuf buf) {
            // The read order must match write: a var int, a var int, a UUID, then one byte read
            // back as unsigned.
            this(buf.readVarInt(), buf.readVarInt(), buf.readUUID(), buf.readUnsignedByte());
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeVarInt(containerId);
            buf.writeVarInt(entityId);
            buf.writeUUID(bodyUuid);
            buf.writeByte(requestedPage);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record UpgradeRequest(int containerId, int entityId, UUID bodyUuid, int expectedPages)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<UpgradeRequest> TYPE =
                MindGirlInventoryPayloads.type("mind_girl_inventory_upgrade");
        public static final StreamCodec<FriendlyByteBuf, UpgradeRequest> CODEC =
                CustomPacketPayload.codec((payload, buf) -> payload.write(buf), UpgradeRequest::new);

        public UpgradeRequest {
            Objects.requireNonNull(bodyUuid);
            // The upper bound is one past MAX_PAGES, unlike the page index in PageRequest.
            expectedPages = Math.max(0, Math.min(MindGirlInventoryCapacity.MAX_PAGES + 1, expectedPages));
        }

        private UpgradeRequest(FriendlyByteBuf buf) {
            this(buf.readVarInt(), buf.readVarInt(), buf.readUUID(), buf.readUnsignedByte());
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeVarInt(containerId);
            buf.writeVarInt(entityId);
            buf.writeUUID(bodyUuid);
            buf.writeByte(expectedPages);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Snapshot(
            int entityId,
            UUID bodyUuid,
            int currentPage,
            int unlockedPages,
            int configuredMaximumPages,
            boolean success,
            String resultKey
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Snapshot> TYPE =
                MindGirlInventoryPayloads.type("mind_girl_inventory_snapshot");
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC =
                CustomPacketPayload.codec((payload, buf) -> payload.write(buf), Snapshot::new);

        public Snapshot {
            Objects.requireNonNull(bodyUuid);
            currentPage = Math.max(0, Math.min(MindGirlInventoryCapacity.MAX_PAGES - 1, currentPage));
            unlockedPages = MindGirlInventoryCapacity.storedPages(unlockedPages);
            configuredMaximumPages = MindGirlInventoryCapacity.configuredPages(configuredMaximumPages);
            // A null key becomes "invalid_menu", so write always has a string to encode.
            resultKey = resultKey == null ? "invalid_menu" : resultKey;
        }

        private Snapshot(FriendlyByteBuf buf) {
            // readUtf(32) mirrors writeUtf(resultKey, 32); a key longer than 32 characters fails
            // when written.
            this(buf.readVarInt(), buf.readUUID(), buf.readUnsignedByte(), buf.readUnsignedByte(),
                    buf.readUnsignedByte(), buf.readBoolean(), buf.readUtf(32));
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeVarInt(entityId);
            buf.writeUUID(bodyUuid);
            buf.writeByte(currentPage);
            buf.writeByte(unlockedPages);
            buf.writeByte(configuredMaximumPages);
            buf.writeBoolean(success);
            buf.writeUtf(resultKey, 32);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
