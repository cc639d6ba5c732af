/*
 * Carries a crank-behavior exchange between client and server: the client sends Request, Start or
 * Stop messages naming an entity id, and the server answers each with a Snapshot. Each server
 * handler runs its work on the main thread, calls the matching MindCrankBehaviorService method,
 * and turns the returned Preview into a Snapshot sent back to the same player. On the client, each
 * Snapshot is passed to MindCrankBehaviorClientState. Every codec writes fields in a fixed order
 * that its reader must mirror exactly.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.kinetics.MindCrankBehaviorService;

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
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MindCrankBehaviorPayloads {
    private MindCrankBehaviorPayloads() {}

    /**
     * All four handlers are bound to the given registrar. A server handler replies only when the
     * sender resolves to a ServerPlayer; otherwise the message is dropped with no reply.
     */
    public static void register(PayloadRegistrar registrar) {
        // enqueueWork moves the handling off the network thread onto the main game thread, so the
        // service call runs where world state may be touched.
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                send(player, MindCrankBehaviorService.snapshot(player, payload.entityId()));
            }
        }));
        registrar.playToServer(Start.TYPE, Start.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                send(player, MindCrankBehaviorService.start(player,
                        payload.entityId(), payload.primaryPos(), payload.backwards()));
            }
        }));
        registrar.playToServer(Stop.TYPE, Stop.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                send(player, MindCrankBehaviorService.stop(player, payload.entityId()));
            }
        }));
        // The client-bound Snapshot is handed to the client state on the client's main thread,
        // mirroring the server side.
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (snapshot, context) ->
                context.enqueueWork(() -> MindCrankBehaviorClientState.receive(snapshot)));
    }

    public record Request(int entityId) implements CustomPacketPayload {
        public static final Type<Request> TYPE = MindCrankBehaviorPayloads.type("crank_behavior_request");
        /**
         * The entity id is written as a VarInt, so small ids take fewer bytes than a fixed int.
         */
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (payload, buffer) -> buffer.writeVarInt(payload.entityId()),
                buffer -> new Request(buffer.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Start(int entityId, BlockPos primaryPos, boolean backwards) implements CustomPacketPayload {
        public static final Type<Start> TYPE = MindCrankBehaviorPayloads.type("crank_behavior_start");
        /**
         * Encoding goes through write and decoding through the private buffer constructor, which
         * read the same three fields in the same order.
         */
        public static final StreamCodec<FriendlyByteBuf, Start> CODEC = CustomPacketPayload.codec(
                (payload, buffer) -> payload.write(buffer),
                Start::new);

        private Start(FriendlyByteBuf buffer) {
            this(buffer.readVarInt(), buffer.readBlockPos(), buffer.readBoolean());
        }

        private void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(entityId);
            buffer.writeBlockPos(primaryPos);
            buffer.writeBoolean(backwards);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Stop(int entityId) implements CustomPacketPayload {
        public static final Type<Stop> TYPE = MindCrankBehaviorPayloads.type("crank_behavior_stop");
        public static final StreamCodec<FriendlyByteBuf, Stop> CODEC = CustomPacketPayload.codec(
                (payload, buffer) -> buffer.writeVarInt(payload.entityId()),
                buffer -> new Stop(buffer.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Snapshot(
            int entityId,
            UUID bodyUuid,
            String mindName,
            BlockPos primaryPos,
            BlockPos operatingPos,
            List<BlockPos> members,
            int configuredMaximum,
            double requiredCapacitySU,
            double currentCapacitySU,
            String state,
            boolean backwards) implements CustomPacketPayload {

        public static final Type<Snapshot> TYPE = MindCrankBehaviorPayloads.type("crank_behavior_snapshot");
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec(
                (payload, buffer) -> payload.write(buffer),
                Snapshot::new);

        /**
         * Normalizes every Snapshot, whether it is built from a Preview or decoded. A null name
         * becomes empty, null members become an empty immutable list, and a null state becomes
         * INVALID_TARGET. More than six members is rejected, matching the limit in readMembers.
         */
        public Snapshot {
            mindName = mindName == null ? "" : mindName;
            members = members == null ? List.of() : List.copyOf(members);
            if (members.size() > 6) {
                throw new IllegalArgumentException("Crank behavior member count exceeds six");
            }
            state = state == null ? "INVALID_TARGET" : state;
        }

        /**
         * Reads fields in the order write emits them. The name is capped at 64 characters and the
         * state at 32; a longer string on the wire fails the decode.
         */
        private Snapshot(FriendlyByteBuf buffer) {
            this(buffer.readVarInt(), buffer.readUUID(), buffer.readUtf(64),
                    readNullablePos(buffer),
                    readNullablePos(buffer), readMembers(buffer),
                    buffer.readVarInt(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readUtf(32),
                    buffer.readBoolean());
        }

        private void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(entityId);
            buffer.writeUUID(bodyUuid);
            buffer.writeUtf(mindName, 64);
            writeNullablePos(buffer, primaryPos);
            writeNullablePos(buffer, operatingPos);
            // Members go out as a count prefix followed by each position; readMembers depends on
            // this layout.
            buffer.writeVarInt(members.size());
            members.forEach(buffer::writeBlockPos);
            buffer.writeVarInt(configuredMaximum);
            buffer.writeDouble(requiredCapacitySU);
            buffer.writeDouble(currentCapacitySU);
            buffer.writeUtf(state, 32);
            buffer.writeBoolean(backwards);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Copies each Preview field into the Snapshot in constructor order. A Preview with more than
     * six members throws in the compact constructor, so nothing is sent.
     */
    private static void send(ServerPlayer player, MindCrankBehaviorService.Preview preview) {
        PacketDistributor.sendToPlayer(player, new Snapshot(
                preview.entityId(), preview.bodyUuid(), preview.mindName(),
                preview.primaryPos(), preview.operatingPos(), preview.members(),
                preview.configuredMaximum(), preview.requiredCapacitySU(),
                preview.currentCapacitySU(), preview.state(), preview.backwards()));
    }

    /**
     * The count is checked before the list is allocated, so a count read from the wire cannot size
     * the list out of range. For example, a count of 7 or -1 throws, while 0 yields an empty
     * immutable list.
     */
    private static List<BlockPos> readMembers(FriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > 6) {
            throw new IllegalArgumentException("Invalid crank member count: " + count);
        }
        List<BlockPos> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(buffer.readBlockPos());
        }
        return List.copyOf(result);
    }

    /**
     * A leading boolean says whether a position follows; false decodes to null.
     */
    private static BlockPos readNullablePos(FriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.readBlockPos() : null;
    }

    /**
     * A null position costs one false byte; a present one is a true flag followed by the packed
     * position.
     */
    private static void writeNullablePos(FriendlyByteBuf buffer, BlockPos pos) {
        buffer.writeBoolean(pos != null);
        if (pos != null) {
            buffer.writeBlockPos(pos);
        }
    }

    /**
     * Builds payload ids under the spore_ai namespace, so "crank_behavior_start" becomes
     * spore_ai:crank_behavior_start.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", path));
    }
}
