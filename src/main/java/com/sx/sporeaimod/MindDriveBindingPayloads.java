/*
 * Defines the network messages for a screen bound to a drive block position: four client-to-server
 * requests (bind, unbind, refresh and toggle direction) and one server-to-client Snapshot reply.
 * Each server handler runs the service call for the sending player, then takes a fresh service
 * snapshot of the same drive and sends it back, so the client always sees the state after the
 * action. openFor sends the same reply without any request. Snapshot encoding uses shared helpers
 * for an optional UUID and a size-checked candidate list.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.kinetics.MindDriveBindingService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MindDriveBindingPayloads {
    private MindDriveBindingPayloads() {}

    public static void register(PayloadRegistrar registrar) {
        // enqueueWork moves the handler onto the main server thread, where world state can be
        // changed. The instanceof check makes the handler do nothing when the sender is not a
        // ServerPlayer.
        registrar.playToServer(BindRequest.TYPE, BindRequest.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                MindDriveBindingService.Result result =
                        MindDriveBindingService.bind(player, request.drivePos(), request.mindId());
                // The snapshot is taken after bind so the reply shows the new binding, but the
                // reply reports bind's own result, not the snapshot's.
                MindDriveBindingService.Snapshot snapshot =
                        MindDriveBindingService.snapshot(player, request.drivePos());
                PacketDistributor.sendToPlayer(player, fromService(snapshot, result, false));
            }
        }));
        registrar.playToServer(UnbindRequest.TYPE, UnbindRequest.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                MindDriveBindingService.Result result =
                        MindDriveBindingService.unbind(player, request.drivePos());
                PacketDistributor.sendToPlayer(player, fromService(
                        MindDriveBindingService.snapshot(player, request.drivePos()), result, false));
            }
        }));
        registrar.playToServer(RefreshRequest.TYPE, RefreshRequest.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                MindDriveBindingService.Snapshot snapshot =
                        MindDriveBindingService.snapshot(player, request.drivePos());
                // Refresh changes nothing, so the snapshot's own result is echoed back.
                PacketDistributor.sendToPlayer(player,
                        fromService(snapshot, snapshot.result(), false));
            }
        }));
        registrar.playToServer(ToggleDirectionRequest.TYPE, ToggleDirectionRequest.CODEC,
                (request, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        MindDriveBindingService.Result result =
                                MindDriveBindingService.toggleDirection(player, request.drivePos());
                        PacketDistributor.sendToPlayer(player, fromService(
                                MindDriveBindingService.snapshot(player, request.drivePos()), result, false));
                    }
                }));
        // On the client, each decoded snapshot is handed to the screen on the main client thread.
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC,
                (snapshot, context) -> context.enqueueWork(() -> MindDriveBindingScreen.receive(snapshot)));
    }

    /**
     * Server-side entry point. It is the only caller that passes openScreen as true; every request
     * handler passes false.
     */
    public static void openFor(ServerPlayer player, BlockPos drivePos) {
        MindDriveBindingService.Snapshot snapshot =
                MindDriveBindingService.snapshot(player, drivePos);
        PacketDistributor.sendToPlayer(player, fromService(snapshot, snapshot.result(), true));
    }

    /**
     * Converts the service snapshot into the wire record, keeping only each candidate's id and
     * display name. The result enum is sent by name, so any name longer than the 32-character
     * limit in Snapshot.write cannot be encoded.
     */
    private static Snapshot fromService(MindDriveBindingService.Snapshot snapshot,
                                        MindDriveBindingService.Result result, boolean openScreen) {
        List<Candidate> candidates = snapshot.candidates().stream()
                .map(candidate -> new Candidate(candidate.mindId(), candidate.displayName()))
                .toList();
        return new Snapshot(snapshot.drivePos(), snapshot.boundMindId(), snapshot.reversed(),
                candidates, result.name(), openScreen);
    }

    /**
     * Reads the optional-UUID format: a presence boolean, then the UUID only when it is true. This
     * must stay in step with writeNullableUuid.
     */
    private static UUID readNullableUuid(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.readUUID() : null;
    }

    private static void writeNullableUuid(FriendlyByteBuf buf, UUID value) {
        buf.writeBoolean(value != null);
        if (value != null) buf.writeUUID(value);
    }

    private static List<Candidate> readCandidates(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // The count is checked before the list is allocated, so a corrupt or hostile varint cannot
        // force a huge allocation. Any value outside 0 to 256 makes the whole Snapshot decode
        // fail.
        if (count < 0 || count > 256) {
            throw new IllegalArgumentException("Invalid Mind drive candidate count: " + count);
        }
        List<Candidate> candidates = new ArrayList<>(count);
        for (int i = 0; i < count; i++) candidates.add(new Candidate(buf));
        // The returned list is unmodifiable.
        return List.copyOf(candidates);
    }

    /**
     * Wire format: block position, then mind UUID. Unlike Snapshot's bound id, mindId has no
     * presence flag, so it must not be null.
     */
    public record BindRequest(BlockPos drivePos, UUID mindId) implements CustomPacketPayload {
        public static final Type<BindRequest> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "mind_drive_bind"));
        public static final StreamCodec<FriendlyByteBuf, BindRequest> CODEC = CustomPacketPayload.codec(
                (value, buf) -> value.write(buf), BindRequest::new);

        public BindRequest(FriendlyByteBuf buf) {
            this(buf.readBlockPos(), buf.readUUID());
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeBlockPos(drivePos);
            buf.writeUUID(mindId);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record UnbindRequest(BlockPos drivePos) implements CustomPacketPayload {
        public static final Type<UnbindRequest> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "mind_drive_unbind"));
        /**
         * The three single-position requests encode nothing but the drive position.
         */
        public static final StreamCodec<FriendlyByteBuf, UnbindRequest> CODEC = CustomPacketPayload.codec(
                (value, buf) -> buf.writeBlockPos(value.drivePos()),
                buf -> new UnbindRequest(buf.readBlockPos()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record RefreshRequest(BlockPos drivePos) implements CustomPacketPayload {
        public static final Type<RefreshRequest> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "mind_drive_refresh"));
        public static final StreamCodec<FriendlyByteBuf, RefreshRequest> CODEC = CustomPacketPayload.codec(
                (value, buf) -> buf.writeBlockPos(value.drivePos()),
                buf -> new RefreshRequest(buf.readBlockPos()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ToggleDirectionRequest(BlockPos drivePos) implements CustomPacketPayload {
        public static final Type<ToggleDirectionRequest> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "mind_drive_toggle_direction"));
        public static final StreamCodec<FriendlyByteBuf, ToggleDirectionRequest> CODEC = CustomPacketPayload.codec(
                (value, buf) -> buf.writeBlockPos(value.drivePos()),
                buf -> new ToggleDirectionRequest(buf.readBlockPos()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Candidate(UUID mindId, String displayName) {
        /**
         * Display names longer than 64 characters are rejected on read, matching the limit used by
         * write.
         */
        private Candidate(FriendlyByteBuf buf) {
            this(buf.readUUID(), buf.readUtf(64));
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeUUID(mindId);
            // A null name is sent as an empty string, so decoded candidates never carry a null
            // name.
            buf.writeUtf(displayName == null ? "" : displayName, 64);
        }
    }

    public record Snapshot(BlockPos drivePos, UUID boundMindId, boolean reversed,
                           List<Candidate> candidates, String result, boolean openScreen)
            implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "mind_drive_snapshot"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec(
                (value, buf) -> value.write(buf), Snapshot::new);

        /**
         * Normalises every construction path, both server-side and decoded. Null candidates become
         * an empty unmodifiable list, and a null result becomes the INVALID_REQUEST name.
         */
        public Snapshot {
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
            result = result == null ? MindDriveBindingService.Result.INVALID_REQUEST.name() : result;
        }

        /**
         * Fields are read in exactly the order write emits them: position, optional bound id,
         * reversed flag, candidate list, result (up to 32 characters), and the openScreen flag.
         */
        public Snapshot(FriendlyByteBuf buf) {
            this(buf.readBlockPos(), readNullableUuid(buf), buf.readBoolean(), readCandidates(buf),
                    buf.readUtf(32), buf.readBoolean());
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeBlockPos(drivePos);
            writeNullableUuid(buf, boundMindId);
            buf.writeBoolean(reversed);
            buf.writeVarInt(candidates.size());
            for (Candidate candidate : candidates) candidate.write(buf);
            buf.writeUtf(result, 32);
            buf.writeBoolean(openScreen);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
