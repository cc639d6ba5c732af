/*
 * Defines and registers the three network payloads used to view and change a mind body's primary
 * behavior. The client sends Request to ask for current state or SetPrimary to ask for a change.
 * The server handlers run inside enqueueWork, call MindPrimaryBehaviorService's authorized methods
 * and reply to the requesting player with a Snapshot. On the client, received snapshots are cached
 * by entity id for clientSnapshot to read.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MindBehaviorPayloads {
    /**
     * A concurrent map because enqueued packet work writes it while clientSnapshot may be read
     * from other code; a newer snapshot replaces the old one, and this class never removes
     * entries.
     */
    private static final Map<Integer, Snapshot> CLIENT_SNAPSHOTS = new ConcurrentHashMap<>();
    private MindBehaviorPayloads() {}

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) -> context.enqueueWork(() -> {
            // Requests whose context player is not a ServerPlayer are ignored.
            if (context.player() instanceof ServerPlayer player) sendSnapshot(player, request.entityId());
        }));
        registrar.playToServer(SetPrimary.TYPE, SetPrimary.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // An unknown behavior id changes nothing, yet a snapshot is still sent below, so the
            // client resynchronizes with the current state either way.
            MindPrimaryBehavior.fromNetworkId(request.behaviorId()).ifPresent(behavior ->
                    MindPrimaryBehaviorService.switchAuthorized(player, request.entityId(), behavior));
            sendSnapshot(player, request.entityId());
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (snapshot, context) ->
                context.enqueueWork(() -> CLIENT_SNAPSHOTS.put(snapshot.entityId(), snapshot)));
    }

    /**
     * Returns null when no snapshot has arrived for that entity.
     */
    public static Snapshot clientSnapshot(int entityId) { return CLIENT_SNAPSHOTS.get(entityId); }

    private static void sendSnapshot(ServerPlayer player, int entityId) {
        MindPrimaryBehaviorService.Snapshot sourceSnapshot =
                MindPrimaryBehaviorService.snapshotAuthorized(player, entityId);
        // No reply is sent when snapshotAuthorized returns null.
        if (sourceSnapshot == null) return;
        PacketDistributor.sendToPlayer(player, new Snapshot(
                sourceSnapshot.entityId(), sourceSnapshot.bodyUuid(),
                sourceSnapshot.behavior().networkId(),
                sourceSnapshot.farmAnchor(), sourceSnapshot.farmRadius(),
                sourceSnapshot.farmState()));
    }

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        // All payload ids share the spore_ai namespace, so each path string must be unique among
        // them.
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", path));
    }

    public record Request(int entityId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = MindBehaviorPayloads.type("behavior_request");
        /**
         * The entity id travels as a VarInt in both directions.
         */
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (value, buf) -> buf.writeVarInt(value.entityId()), buf -> new Request(buf.readVarInt()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record SetPrimary(int entityId, int behaviorId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetPrimary> TYPE = MindBehaviorPayloads.type("behavior_set_primary");
        public static final StreamCodec<FriendlyByteBuf, SetPrimary> CODEC = CustomPacketPayload.codec(
                (value, buf) -> { buf.writeVarInt(value.entityId()); buf.writeVarInt(value.behaviorId()); },
                buf -> new SetPrimary(buf.readVarInt(), buf.readVarInt()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Snapshot(int entityId, UUID bodyUuid, int behaviorId, BlockPos farmAnchor,
                           int farmRadius, String farmState)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Snapshot> TYPE = MindBehaviorPayloads.type("behavior_snapshot");
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC =
                CustomPacketPayload.codec(Snapshot::write, Snapshot::new);

        /**
         * Compact constructor: bodyUuid must be non-null, and a null farmState becomes RESELECT so
         * write never has to encode null.
         */
        public Snapshot {
            bodyUuid = Objects.requireNonNull(bodyUuid);
            farmState = farmState == null ? "RESELECT" : farmState;
        }

        private Snapshot(FriendlyByteBuf buf) {
            // Reads fields in exactly the order write emits them; the anchor follows a presence
            // boolean, and farmState is limited to 24 characters.
            this(buf.readVarInt(), buf.readUUID(), buf.readVarInt(),
                    buf.readBoolean() ? buf.readBlockPos() : null, buf.readVarInt(),
                    buf.readUtf(24));
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeVarInt(entityId); buf.writeUUID(bodyUuid); buf.writeVarInt(behaviorId);
            // farmAnchor is optional, so a boolean flag tells the reader whether a position
            // follows.
            buf.writeBoolean(farmAnchor != null); if (farmAnchor != null) buf.writeBlockPos(farmAnchor);
            // writeUtf with a limit of 24 throws if farmState is longer, matching the limit used
            // when reading.
            buf.writeVarInt(farmRadius); buf.writeUtf(farmState, 24);
        }

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
