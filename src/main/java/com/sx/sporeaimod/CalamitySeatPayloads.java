/*
 * Registers one bidirectional payload, Seat, which carries an entity network id, a UUID and a
 * humanoid flag on the spore_ai:calamity_head_seat channel. Each received message is queued onto
 * the main thread with enqueueWork and then routed by side to either the server accept handler or
 * the client handler in SporeRideManager.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class CalamitySeatPayloads {

    public static void register(PayloadRegistrar registrar) {
        registrar.playBidirectional(
                Seat.TYPE,
                Seat.CODEC,
                (message, context) -> context.enqueueWork(() -> {
                    // A ServerPlayer receiver means the packet came from a client; every other
                    // case, a null player included, is handled as client-side receipt.
                    if (context.player() instanceof ServerPlayer player) {
                        SporeRideManager.acceptHeadSeat(player, message);
                    } else {
                        SporeRideManager.clientHeadSeat(message);
                    }
                }));
    }

    public record Seat(int entityId, UUID uuid, boolean humanoid) implements CustomPacketPayload {
        public static final Type<Seat> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "calamity_head_seat"));
        public static final StreamCodec<FriendlyByteBuf, Seat> CODEC = CustomPacketPayload.codec(
                (message, buffer) -> {
                    // The write order (varint id, UUID, boolean) must match the read order in the
                    // decoder below.
                    buffer.writeVarInt(message.entityId());
                    buffer.writeUUID(message.uuid());
                    buffer.writeBoolean(message.humanoid());
                },
                buffer -> new Seat(buffer.readVarInt(), buffer.readUUID(), buffer.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
