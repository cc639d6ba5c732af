/*
 * Defines the two custom network messages of the humanization feature and registers their
 * handlers. The client sends a Request naming an entity, a body UUID and an action code. On the
 * server the handler passes it to MindHumanizationController only when the sender is a
 * ServerPlayer. The server answers with a Snapshot of progress, which the client handler hands to
 * MindHumanizationScreen. Each payload's buffer constructor must read fields in exactly the order
 * its write method writes them.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MindHumanizationPayloads {
    private MindHumanizationPayloads() {
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(
                Request.TYPE,
                Request.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The controller's handle method takes a ServerPlayer, so a context player of
                    // any other type is silently ignored.
                    if (context.player() instanceof ServerPlayer player) {
                        MindHumanizationController.handle(player, payload);
                    }
                })
        );
        registrar.playToClient(
                Snapshot.TYPE,
                Snapshot.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    MindHumanizationScreen.receive(payload);
                })
        );
    }

    /**
     * action travels as a single unsigned byte, so only values 0 to 255 survive the round trip;
     * writeByte keeps just the low eight bits of larger values.
     */
    public record Request(int entityId, UUID bodyUuid, int action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "humanization_request")
        );
        /**
         * The codec uses write as encoder and the buffer constructor as decoder, so both must
         * agree on the order: var-int entity id, UUID, then the action byte.
         */
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(Request::write, Request::new);

        public Request(FriendlyByteBuf buf) {
            this(buf.readVarInt(), buf.readUUID(), buf.readUnsignedByte());
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeVarInt(entityId);
            buf.writeUUID(bodyUuid);
            buf.writeByte(action);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Snapshot carries every value the screen displays. stage is an enum-style name that the
     * client compares as a string, and waitTicks and remainingTicks are game ticks, which the
     * screen converts to whole seconds.
     */
    public record Snapshot(
            int entityId,
            UUID bodyUuid,
            String stage,
            boolean allowed,
            boolean communication,
            boolean companionship,
            boolean crisis,
            int conversations,
            int requiredConversations,
            double travel,
            double requiredTravel,
            long waitTicks,
            int cost,
            int seconds,
            long remainingTicks,
            String message
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Snapshot> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "humanization_snapshot")
        );
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec(Snapshot::write, Snapshot::new);

        /**
         * Reads the fields in the same order write emits them. The 32- and 64-character limits on
         * stage and message must stay equal to those in write, or decoding rejects strings the
         * encoder allowed.
         */
        public Snapshot(FriendlyByteBuf b) {
            this(
                    b.readVarInt(),
                    b.readUUID(),
                    b.readUtf(32),
                    b.readBoolean(),
                    b.readBoolean(),
                    b.readBoolean(),
                    b.readBoolean(),
                    b.readVarInt(),
                    b.readVarInt(),
                    b.readDouble(),
                    b.readDouble(),
                    b.readVarLong(),
                    b.readVarInt(),
                    b.readVarInt(),
                    b.readVarLong(),
                    b.readUtf(64)
            );
        }

        public void write(FriendlyByteBuf b) {
            b.writeVarInt(entityId);
            b.writeUUID(bodyUuid);
            b.writeUtf(stage, 32);
            b.writeBoolean(allowed);
            b.writeBoolean(communication);
            b.writeBoolean(companionship);
            b.writeBoolean(crisis);
            b.writeVarInt(conversations);
            b.writeVarInt(requiredConversations);
            // Doubles are sent in full so fractional travel distances arrive unchanged; the screen
            // truncates them only for display.
            b.writeDouble(travel);
            b.writeDouble(requiredTravel);
            b.writeVarLong(waitTicks);
            b.writeVarInt(cost);
            b.writeVarInt(seconds);
            b.writeVarLong(remainingTicks);
            b.writeUtf(message, 64);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
