/*
 * Tells clients when an entity goes underground or surfaces, so they can update its visuals. The
 * server calls send, which builds a Burrow payload and delivers it to every player tracking the
 * entity. On the client, the handler installed by register queues the work onto the main thread
 * and passes the id, UUID and flag to NativeYsmCalamityBridge.burrow.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class HohlfresserVisualPayloads {
    public record Burrow(int entityId, UUID uuid, boolean underground) implements CustomPacketPayload {
        public static final Type<Burrow> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "hohl_burrow"));
        /**
         * The writer and reader must use the same field order: var-int entity id, then UUID, then
         * boolean. Reordering either side alone corrupts decoding.
         */
        public static final StreamCodec<FriendlyByteBuf, Burrow> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> { buffer.writeVarInt(value.entityId); buffer.writeUUID(value.uuid); buffer.writeBoolean(value.underground); },
                buffer -> new Burrow(buffer.readVarInt(), buffer.readUUID(), buffer.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void send(Entity entity, boolean underground) {
        // Only the server side sends; when called on a client level this does nothing.
        if (!entity.level().isClientSide) PacketDistributor.sendToPlayersTrackingEntity(entity, new Burrow(entity.getId(), entity.getUUID(), underground));
    }

    public static void register(PayloadRegistrar registrar) {
        // enqueueWork defers the bridge call from the network thread to the client's main thread.
        registrar.playToClient(Burrow.TYPE, Burrow.CODEC, (Burrow message, IPayloadContext context) -> context.enqueueWork(() ->
                NativeYsmCalamityBridge.burrow(message.entityId, message.uuid, message.underground)));
    }
}
