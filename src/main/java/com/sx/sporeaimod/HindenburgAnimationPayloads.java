/*
 * Defines the Hindenburg action packet and how it is registered and sent. The server calls send,
 * which builds an Action from the entity's network id, UUID and an action code and sends it to
 * every player tracking that entity. On the client, the handler set up by register queues the
 * packet's three fields onto the main thread and hands them to
 * NativeYsmCalamityBridge.hindenburgAction.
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

/**
 * Action sync payload for the Hindenburg entity.
 * 发给追踪客户端的飞艇动作同步包。
 */
public final class HindenburgAnimationPayloads {

    public record Action(int entityId, UUID uuid, int action) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "spore_ai", "hindenburg_action"));
        /**
         * The write order (varint id, UUID, varint action) must match the read order in the
         * decoder; swapping either side misreads every later field.
         */
        public static final StreamCodec<FriendlyByteBuf, Action> CODEC = CustomPacketPayload.codec(
                (payload, buffer) -> {
                    buffer.writeVarInt(payload.entityId);
                    buffer.writeUUID(payload.uuid);
                    buffer.writeVarInt(payload.action);
                },
                buffer -> new Action(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void send(Entity entity, int action) {
        // Only the server side sends; a client-side call does nothing, so callers may invoke this
        // from shared code.
        if (!entity.level().isClientSide) {
            PacketDistributor.sendToPlayersTrackingEntity(entity,
                    new Action(entity.getId(), entity.getUUID(), action));
        }
    }

    public static void register(PayloadRegistrar registrar) {
        // enqueueWork defers the bridge call from the network thread to the client's main thread,
        // where touching game state is expected.
        registrar.playToClient(Action.TYPE, Action.CODEC, (Action payload, IPayloadContext context) ->
                context.enqueueWork(() -> NativeYsmCalamityBridge.hindenburgAction(
                        payload.entityId, payload.uuid, payload.action)));
    }
}
